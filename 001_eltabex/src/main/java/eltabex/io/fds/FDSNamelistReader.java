package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;

/**
 * Reads the records of FDS input text: each <tt>&amp;NAME KEY=value, KEY(i)=v1,v2 .../</tt> is one
 * record; text outside the records is ignored, and so is everything after <tt>&amp;TAIL /</tt>. Problems
 * (a record without its closing slash, text that is no parameter) are reported, not thrown.
 */
public class FDSNamelistReader
{
	private final List<String> d_problems = new ArrayList<>();

	/** The problems met while reading, one a message. */
	public List<String> getProblems()
	{
		return d_problems;
	}

	/** The records of the text, in order. */
	public List<FDSInputRecord> read(String text)
	{
		List<FDSInputRecord> records = new ArrayList<>();
		int n = text.length();
		int line = 1;
		int m = 0;
		while (m < n)
		{
			char c = text.charAt(m);
			if (c == '\n')
			{
				line++;
			}
			if (c != '&' || m + 1 >= n || !Character.isLetter(text.charAt(m + 1)))
			{
				m++;
				continue;
			}
			int startLine = line;
			int nameEnd = m + 1;
			while (nameEnd < n && (Character.isLetterOrDigit(text.charAt(nameEnd)) || text.charAt(nameEnd) == '_'))
			{
				nameEnd++;
			}
			String group = text.substring(m + 1, nameEnd);
			// find the closing slash outside quotes (and outside ! comments)
			int end = -1;
			char quote = 0;
			StringBuilder body = new StringBuilder();
			for (int k = nameEnd; k < n; k++)
			{
				char ch = text.charAt(k);
				if (ch == '\n')
				{
					line++;
				}
				if (quote != 0)
				{
					if (ch == quote)
					{
						quote = 0;
					}
					body.append(ch);
				}
				else if (ch == '\'' || ch == '"')
				{
					quote = ch;
					body.append(ch);
				}
				else if (ch == '!')
				{
					while (k + 1 < n && text.charAt(k + 1) != '\n')
					{
						k++;
					}
				}
				else if (ch == '/')
				{
					end = k;
					break;
				}
				else if (ch == '&' && k + 1 < n && Character.isLetter(text.charAt(k + 1)))
				{
					// the next record starts: this one was not closed
					break;
				}
				else
				{
					body.append(ch);
				}
			}
			if (end < 0)
			{
				d_problems.add(String.format(Intl.intl("Line %d: the record &%s has no closing slash."), startLine, group));
				m = nameEnd;
				line = startLine;
				continue;
			}
			FDSInputRecord record = new FDSInputRecord(group, startLine);
			parseBody(record, body.toString());
			records.add(record);
			m = end + 1;
			if (record.getGroup().equals("TAIL"))
			{
				break;
			}
		}
		return records;
	}

	/** Splits the record's text into its <tt>KEY(index)=value</tt> assignments. */
	private void parseBody(FDSInputRecord record, String body)
	{
		List<Integer> eqs = new ArrayList<>();
		char quote = 0;
		int depth = 0;
		for (int k = 0; k < body.length(); k++)
		{
			char ch = body.charAt(k);
			if (quote != 0)
			{
				if (ch == quote)
				{
					quote = 0;
				}
			}
			else if (ch == '\'' || ch == '"')
			{
				quote = ch;
			}
			else if (ch == '(')
			{
				depth++;
			}
			else if (ch == ')')
			{
				depth = Math.max(0, depth - 1);
			}
			else if (ch == '=' && depth == 0)
			{
				eqs.add(k);
			}
		}
		int[] keyStarts = new int[eqs.size()];
		for (int e = 0; e < eqs.size(); e++)
		{
			keyStarts[e] = keyStart(body, eqs.get(e));
		}
		if (eqs.isEmpty())
		{
			if (!body.isBlank())
			{
				d_problems.add(String.format(Intl.intl("Line %d: &%s holds no parameter: %s"), record.getLine(), record.getGroup(), body.trim()));
			}
			return;
		}
		String before = body.substring(0, keyStarts[0]).trim();
		if (!before.isEmpty() && !before.equals(","))
		{
			d_problems.add(String.format(Intl.intl("Line %d: &%s: ignored %s"), record.getLine(), record.getGroup(), before));
		}
		for (int e = 0; e < eqs.size(); e++)
		{
			String keyText = body.substring(keyStarts[e], eqs.get(e)).trim();
			int valueEnd = e + 1 < eqs.size() ? keyStarts[e + 1] : body.length();
			String value = body.substring(eqs.get(e) + 1, Math.max(eqs.get(e) + 1, valueEnd)).trim();
			while (value.endsWith(","))
			{
				value = value.substring(0, value.length() - 1).trim();
			}
			String key = keyText;
			String index = null;
			int paren = keyText.indexOf('(');
			if (paren >= 0)
			{
				key = keyText.substring(0, paren).trim();
				int close = keyText.lastIndexOf(')');
				index = keyText.substring(paren + 1, close > paren ? close : keyText.length());
			}
			if (key.isEmpty())
			{
				d_problems.add(String.format(Intl.intl("Line %d: &%s: a value without a parameter name"), record.getLine(), record.getGroup()));
				continue;
			}
			record.addParam(key, index, value);
		}
	}

	/** The start of the parameter name (with its index) before the equals sign at <tt>eq</tt>. */
	private static int keyStart(String body, int eq)
	{
		int k = eq - 1;
		while (k >= 0 && Character.isWhitespace(body.charAt(k)))
		{
			k--;
		}
		if (k >= 0 && body.charAt(k) == ')')
		{
			int depth = 0;
			for (; k >= 0; k--)
			{
				char ch = body.charAt(k);
				if (ch == ')')
				{
					depth++;
				}
				else if (ch == '(' && --depth == 0)
				{
					k--;
					break;
				}
			}
			while (k >= 0 && Character.isWhitespace(body.charAt(k)))
			{
				k--;
			}
		}
		while (k >= 0 && (Character.isLetterOrDigit(body.charAt(k)) || body.charAt(k) == '_'))
		{
			k--;
		}
		return k + 1;
	}
}
