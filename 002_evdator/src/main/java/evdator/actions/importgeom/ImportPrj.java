/*
 * Reads a project file of sketch-pad levels and turns each level into a semi-transparent
 * background image, grouped under a composite named after the file. First, every level's grid of
 * icon codes is scanned to find one shared crop box, so all level images line up. Each level is
 * then drawn at three pixels per cell, cropped, enlarged threefold, encoded as PNG and wrapped in
 * a BGImage raised to the level's reference height. Only icon codes 14 to 21 draw anything; every
 * other code counts as empty.
 */
package evdator.actions.importgeom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.wizard.AWizardCard;
import melvotra.image.Image;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.FileFilters;
import melvotra.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.data.image.BGImage;
import evdator.data.image.ImageGroup;
import evdator.geom.Geometry;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjParser;

public class ImportPrj implements IImporter {

	@Override
	public FileChooser.ExtensionFilter[] getFileFilters() {
		return new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_CONTAM};
	}

	@Override
	public void initDefaultOptions(EvdatorData md, String ext, IPropertySet options) {
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet options) {
		return null;
	}

	@Override
	public Result read(EvdatorApp app, String fn, IPropertySet options)
			throws IOException {
		// The root composite takes only the file's base name, not its full path.
		GeomComposite<ICompElement> importedGeom = new GeomComposite<>(new File(fn).getName());
		ImageGroup images = new ImageGroup();
		

		PrjData data=null;
		try(InputStream strm=new BufferedInputStream(new FileInputStream(fn))){
			data = PrjParser.parse(strm);
		}
		
		// A null parse result yields the empty composite.
		if(data!=null){
			final int ny=data.rows;
			final int nx=data.cols;

			// The image group is attached only when the file declares at least one level.
			if(data.nlev>0){
				importedGeom.add(images);
			}
			
			AABox bounds = new AABox();//find bounds to crop to. cuz this thing's pretty big otherwise
			for(PrjData.Level level : data.levelList){
				// Icons are indexed [column][row], so x runs over columns and y over rows; a later
				// icon on the same cell overwrites an earlier one.
				int[][] sketchPad = new int[nx][ny];
				for(PrjData.Icon icon : level.icons){
					sketchPad[icon.colPos][icon.rowPos] = icon.iconType;
				}
				bounds.add(getUsedSketchPadBounds(sketchPad));
			}
			// Unioning with a copy grown by 4 cells on each side and clamped to the grid adds a
			// margin: used cells 10 to 30 on a 100-column grid give a crop from 6 to 34.
			bounds.add(new AABox(
				Math.max(0, bounds.getMinX()-4), Math.max(0, bounds.getMinY()-4), 0, 
				Math.min(nx, bounds.getMaxX()+4), Math.min(ny, bounds.getMaxY()+4), 0));
			
			// Infinite bounds here mean no level produced a drawable icon, so no images are
			// rendered.
			if(bounds.isInfinite()){
				return new Result(importedGeom);
			}

			// This is the number of pixels per sketch-pad cell; each cell's 3x3 pattern maps
			// one-to-one onto these pixels.
			final int PPT = 3;
			
			// Units are taken from the first level only and reused for every later level.
			Unit uRef=null;
			Unit uDelta=null;
			for(PrjData.Level level : data.levelList){
				if(uRef==null){
					uRef = i2u(level.u_rfht);
				}
				if(uDelta==null){
					uDelta = i2u(level.u_dlht);
				}
				BufferedImage memImg = new BufferedImage(nx*PPT, ny*PPT, BufferedImage.TYPE_INT_ARGB);
				
				final Color fill = new Color(0x4a6de5);
				final Color line = new Color(0xced8f7);
				Graphics2D g = memImg.createGraphics();
				g.setColor(fill);
				g.fillRect(0, 0, memImg.getWidth(), memImg.getHeight());
				
				int[][] sketchPad = new int[nx][ny];
				for(PrjData.Icon i : level.icons){
					sketchPad[i.colPos][i.rowPos] = i.iconType;
				}					

				g.setColor(line);
				// x and y step in pixels, one cell per step, so x/PPT recovers the cell column.
				for(int x=0;x<nx*PPT;x+=PPT){
					for(int y=0;y<ny*PPT;y+=PPT){
						renderSketchPadIcon(sketchPad, g, x, y, PPT);
					}
				}
				
				g.dispose();
				
				// The crop uses the shared bounds; getDepth is the y extent because the box lies
				// in z=0. A width of 28 cells gives 84 pixels here.
				memImg = memImg.getSubimage((int)bounds.getMinX()*PPT, (int)bounds.getMinY()*PPT, (int)bounds.getWidth()*PPT, (int)bounds.getDepth()*PPT);
				
				final double PNG_REEXPAND_SCALE=PPT;//scaling times original PPT
				AffineTransformOp scaleOp = new AffineTransformOp(
					AffineTransform.getScaleInstance(PNG_REEXPAND_SCALE, PNG_REEXPAND_SCALE),
					AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
				// Nearest-neighbour scaling by 3 keeps the one-pixel lines sharp: the 84-pixel
				// crop becomes 252 pixels, and each cell becomes 9x9.
				memImg = scaleOp.filter(memImg, null);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(memImg, "png", baos);
				byte[] bytes = baos.toByteArray();
				
				// The image is kept as encoded PNG bytes under a random UUID name.
				Image image = Image.load(UUID.randomUUID().toString(), new ByteArrayStreamSrc(bytes));
				
				BGImage bgImage = new BGImage(level.levelName, image);
				
				// The pixel span from (0,0) to the image width is paired with data.scale times the
				// cropped cell width, in the first level's delta unit. The origin is lifted to
				// this level's reference height.
				bgImage.setTransformInfo(
						new Point2d(0,0),
						new UnitPoint3D(new double[]{0, 0, level.refHt}, uRef),
						new Point2d(0,0),
						new Point2d(memImg.getWidth(), 0),
						new UnitDouble(data.scale*bounds.getWidth(), uDelta),
						new UnitDouble(0, Geometry.ANGLE_UNIT)
						);
						
				bgImage.setOpacity(0.7f);
				
				images.add(bgImage);
				
			}
	
		}
		return new Result(importedGeom);
	}
	
	/**
	 * Draws each newline-separated line of str starting at (x,y), over a background box fixed at
	 * 100 pixels wide and sized to the line count plus padding.
	 */
	private static void textBox(Graphics2D g, int x, int y, int padding, String str){ 
		String[] lines = str.split("\n");
		int lineHt = g.getFontMetrics().getHeight();
		
		Color notesbg = new Color(0x3057e1);
		Color notesfg = new Color(0xced8f7);
		
		g.setColor(notesbg);
		
		g.fillRect(x-padding, y-padding, 100, lineHt*lines.length+2*padding);
		
		int yy=y+lineHt;
		g.setColor(notesfg);
		for(String line : lines){
			g.drawString(line, x, yy);
			yy+=lineHt;
		}
		
	}
	
	/**
	 * Maps the file's integer length-unit code (0 to 6) to a unit. Any other code fails the
	 * assertion when assertions are enabled, and otherwise falls back to meters.
	 */
	private static Unit i2u(int iu){
		Unit sketchPadLenUnit;
		if(iu==0){
			sketchPadLenUnit = SI.METER;
		}else if(iu==1){
			sketchPadLenUnit = NonSI.FOOT;
		}else if(iu==2){
			sketchPadLenUnit = SI.CENTI(SI.METER);
		}else if(iu==3){
			sketchPadLenUnit = NonSI.INCH;
		}else if(iu==4){
			sketchPadLenUnit = SI.MILLI(SI.METER);
		}else if(iu==5){
			sketchPadLenUnit = SI.DECI(SI.METER);
		}else if(iu==6){
			sketchPadLenUnit = SI.MICRO(SI.METER);
		}else{
			assert(false): "unknown sketchpad unit:"+iu;
			sketchPadLenUnit=SI.METER;
		}
		return sketchPadLenUnit;
	}
	
	/**
	 * Collects the cell coordinates of every drawable icon; the max corner is the last used cell
	 * index, not one past it.
	 */
	private static AABox getUsedSketchPadBounds(int[][] sketchPad) {
		AABox bounds = new AABox();
		for(int x=0;x<sketchPad.length;x++){
			for(int y=0;y<sketchPad[x].length;y++){
				int[] pattern = iconTo1d3x3Array(sketchPad[x][y]);
				if(pattern != EMPTY){
					bounds.addPoint(x,y,0);
				}
			}
		}
		return bounds;
	}
	
	private static void renderSketchPadIcon(
			int sketchPad[][], Graphics2D g, 
			int x, int y, 
			int ppp//points per tile
			){//(x,y) are in point units
		// The pixel coordinates (x,y) are divided back to the cell they fall in.
		int icon = sketchPad[x/ppp][y/ppp];
		
		int[] pattern = iconTo1d3x3Array(icon);
		render3x3(x, y, pattern, g);
		
		//extend connecting lines across empty tiles
		
		if(pattern[5]!=0){//line to right
			int i=1;
			int iadj = sketchPad[x/ppp+i][y/ppp];
			int[] padj = iconTo1d3x3Array(iadj);
			final int[] horiz = new int[]{
				0,0,0,
				1,1,1,
				0,0,0
			};
			while(padj==EMPTY){
				render3x3(x + i*ppp, y, horiz, g);
				i++;
				iadj = sketchPad[x/ppp+i][y/ppp];
				padj = iconTo1d3x3Array(iadj);
			}
		}
		// Index 7 is the bottom-middle pixel; the same walk runs downward, using a vertical bar.
		if(pattern[7]!=0){//line down
			int i=1;
			int iadj = sketchPad[x/ppp][y/ppp+i];
			int[] padj = iconTo1d3x3Array(iadj);
			final int[] vert = new int[]{
				0,1,0,
				0,1,0,
				0,1,0
			};			
			while(padj==EMPTY){
				render3x3(x, y + i*ppp, vert, g);
				i++;
				iadj = sketchPad[x/ppp][y/ppp+i];
				padj = iconTo1d3x3Array(iadj);
			}
		}

	}

	/**
	 * This shared instance is returned for every non-drawable code. Callers compare against it by
	 * reference, so it must not be replaced by an equal new array.
	 */
	private static final int[] EMPTY = new int[]{
		0,0,0,
		0,0,0,
		0,0,0
	};
	
	/**Get 3x3 representation of an icon*/
	private static int[] iconTo1d3x3Array(int icon){
		// Codes 14 to 21 return fresh arrays, never EMPTY. Each array is row-major, with three
		// pixels per row.
		switch(icon){
		default:
			return EMPTY;
		case 14://TR
			return new int[]{
				0,0,0,
				0,1,1,
				0,1,0
			};
		case 15://TL
			return new int[]{
				0,0,0,
				1,1,0,
				0,1,0
			};
		case 16://BL
			return new int[]{
				0,1,0,
				1,1,0,
				0,0,0
			};
		case 17://BR
			return new int[]{
				0,1,0,
				0,1,1,
				0,0,0
			};
		case 18://BRT
			return new int[]{
				0,1,0,
				0,1,1,
				0,1,0
			};
		case 19://TLR
			return new int[]{
				0,0,0,
				1,1,1,
				0,1,0
			};
		case 20://LTB
			return new int[]{
				0,1,0,
				1,1,0,
				0,1,0
			};
		case 21://RBL
			return new int[]{
				0,1,0,
				1,1,1,
				0,0,0
			};
		}
	}
	
	/**
	 * Entry i lights the pixel at column i%3 and row i/3 of the cell, so index 5 is (2,1).
	 */
	private static void render3x3(int x0, int y0, int[] ltr, Graphics2D g){
		for(int i=0;i<9;i++){
			if(ltr[i]!=0){
				g.fillRect(x0+(i%3), y0+(i/3), 1, 1);
			}
		}
	}

	@Override
	public void cleanup(IPropertySet options) {

	}

}
