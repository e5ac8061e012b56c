/*
 * An immutable-by-convention table of string cells with a header row, used for results data.
 * Tables come from JDBC result sets or lists through fromLists, which every derived table also
 * goes through, so each row is cut or copied to exactly the header count. Column edits (addColumn,
 * filterColumns, append) return new tables rather than changing this one. convertColUnits copies a
 * table and rewrites named columns through ColTransform functions, such as unit conversion, and
 * toCsvString renders the result with opencsv.
 */
package evdator.feature.results;

import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

import melvotra.util.Global;

public class DataTable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Renames the column headed headerBefore to headerAfter and maps each of its cells through
     * func.
     */
    public static class ColTransform {
        public final String headerBefore;
        public final String headerAfter;
        public final Function<String,String> func;

        public ColTransform(String headerBefore, String headerAfter, Function<String, String> func) {
            this.headerBefore = headerBefore;
            this.headerAfter = headerAfter;
            this.func = func;
        }

        public ColTransform(String headerBefore, String headerAfter, final Unit beforeUnit, final Unit afterUnit) {
            this.headerBefore = headerBefore;
            this.headerAfter = headerAfter;
            // Parses the cell as a double and converts it from beforeUnit to afterUnit; a
            // non-numeric cell makes parseDouble throw NumberFormatException.
            this.func = (String val) -> {
                double dval = Double.parseDouble(val);
                Converter cvt = beforeUnit.getConverterTo(afterUnit);
                double cvtVal = cvt.convert(dval);
                return Global.format(cvtVal, 6);
            };
        }
    }
    
    public static final DataTable EMPTY = new DataTable( new String[0], new String[0][] );
    
    public final String[] headers;
    public final String[][] data;
    
    public DataTable(String[] headers, String[][] data) {
        this.headers = headers;
        this.data = data;
    }

    /**
     * Deep copy: the header array and each row array are copied, so writes to the copy, as
     * convertColUnits makes, leave obj unchanged.
     */
    public DataTable(DataTable obj) {
        this.headers = Arrays.copyOf(obj.headers, obj.headers.length);
        this.data = new String[obj.data.length][];
        for (int row = 0; row < obj.data.length; ++row) {
            this.data[row] = Arrays.copyOf(obj.data[row], obj.data[row].length);
        }
    }

    /**
     * Fills the new column with fillValue in every row; with no rows only the header is added.
     */
    public DataTable addColumn(int index, String header, String fillValue) {
        String[] rowVals = new String[this.data.length];
        Arrays.fill(rowVals, fillValue);
        return addColumn(index, header, rowVals);
    }

    public DataTable addColumn(int index, String header, String[] rowValues) {
        // Only checked when assertions are enabled; otherwise a short array throws
        // ArrayIndexOutOfBoundsException in the loop.
        assert rowValues.length == this.data.length;
        List<String> headers = new ArrayList<>(Arrays.asList(this.headers));
        // The index follows List.add, so 0 prepends and headers.length appends; for example, [A,
        // B] with index 1 gives [A, X, B].
        headers.add(index, header);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < this.data.length; ++i) {
            List<String> dataRow = new ArrayList<>(Arrays.asList(this.data[i]));
            dataRow.add(index, rowValues[i]);
            rows.add(dataRow.toArray(new String[dataRow.size()]));
        }
        return fromLists(headers, rows);
    }

    public DataTable filterColumns(Predicate<String> keepColumn) {
        Set<Integer> colsToRemove = new HashSet<>();
        for (int i = 0; i < this.headers.length; ++i) {
            if (!keepColumn.test(this.headers[i])) {
                colsToRemove.add(i);
            }
        }

        List<String> headers = new ArrayList<>(Arrays.asList(this.headers));
        // Removing from the highest index down keeps lower indices valid; removing columns 0 and 2
        // from [A, B, C] this way leaves [B].
        for (int i = headers.size()-1; i >= 0; --i) {
            if (colsToRemove.contains(i)) {
                headers.remove(i);
            }
        }

        List<String[]> rows = new ArrayList<>();
        for (String[] row : this.data) {
            List<String> dataRow = new ArrayList<>(Arrays.asList(row));
            for (int i = dataRow.size()-1; i >= 0; --i) {
                if (colsToRemove.contains(i)) {
                    dataRow.remove(i);
                }
            }
            rows.add(dataRow.toArray(new String[0]));
        }
        
        return fromLists(headers, rows);
    }

    public DataTable append(DataTable other) {
        List<String> headers;
        // A header-less table on either side takes the other's headers; otherwise headers must be
        // equal element by element and in order.
        if (this.headers.length == 0) {
            headers = new ArrayList<>(Arrays.asList(other.headers));
        } else if (other.headers.length == 0) {
            headers = new ArrayList<>(Arrays.asList(this.headers));
        } else if (Arrays.equals(this.headers, other.headers)) {
            headers = new ArrayList<>(Arrays.asList(this.headers));
        } else {
            throw new IllegalArgumentException("Headers must match.");
        }

        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < this.data.length; ++i) {
            rows.add(this.data[i]);
        }
        for (int i = 0; i < other.data.length; ++i) {
            rows.add(other.data[i]);
        }
        return fromLists(headers, rows);
    }

    public String toCsvString() {
        // The header row is written first, then each data row, with comma separators.
        try (StringWriter str = new StringWriter();
             ICSVWriter writer = new CSVWriterBuilder(str).withSeparator(',').build()) {
            writer.writeNext(this.headers);

            for(int row = 0; row < this.data.length; row++) {
                writer.writeNext(this.data[row]);
            }
            return str.toString();
        } catch (IOException ex) {
            // An IOException yields an empty string rather than a partial CSV.
            return "";
        }
    }

    public static DataTable fromSqlResultSet(ResultSet rs) throws SQLException {
        List<String> colNames = new ArrayList<>();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        // JDBC columns are 1-based; getColumnLabel gives the AS alias where the query sets one.
        for (int i = 1; i <= rsMetaData.getColumnCount(); ++i) {
            colNames.add(rsMetaData.getColumnLabel(i));
        }

        List<String[]> rows = new ArrayList<>();
        while (rs.next()) {
            String[] row = new String[colNames.size()];
            for (int i = 1; i <= rsMetaData.getColumnCount(); ++i) {
                String obj = rs.getString(i);
                // SQL NULL cells become empty strings so the table holds no null cells from here.
                row[i-1] = obj != null ? obj : "";
            }
            rows.add(row);
        }

        return fromLists(colNames, rows);
    }
    
    public static DataTable fromLists(List<String> colNames, List<String[]> rows) {
        String[] headers = colNames.toArray(new String[colNames.size()]);
        // Each row is copied to exactly headers.length cells: longer rows are cut, and a shorter
        // row makes arraycopy throw IndexOutOfBoundsException.
        String[][] data = new String[rows.size()][headers.length];
        for (int i = 0; i < rows.size(); ++i) {
            System.arraycopy(rows.get(i), 0, data[i], 0, headers.length);
        }
        return new DataTable(headers, data);
    }
    
    public static DataTable convertColUnits(DataTable src, ColTransform... xforms) {
        DataTable output = new DataTable(src);
        for (ColTransform xform : xforms) {
            // Only the first column with a matching header is changed; a transform whose header is
            // absent is skipped without error.
            int col = Arrays.asList(output.headers).indexOf(xform.headerBefore);
            if (0 <= col) {
                output.headers[col] = xform.headerAfter;
                for (int row = 0; row < output.data.length; ++row) {
                    output.data[row][col] = xform.func.apply(output.data[row][col]);
                }
            }
        }
        return output;
    }
}
