/*
 * Builds the scene tree for loaded pyro data: a root named after the file, an optional grids
 * group, and the converted objects under a model element. It also prints the data revision and a
 * summary to standard output.
 */
package evdator.actions.importgeom;

import java.io.File;
import java.util.List;

import pyroloader.IPyroDataStore;

import melvotra.util.IPropertySet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;

public class PyroImporter {

	public static IImporter.Result importPyroData(EvdatorApp app, String fn, 
			IPropertySet ioptions, IPyroDataStore data){
		System.out.println("EltaBex Revision: "+data.getEltaBexRevision());
		data.printSummary(System.out);
		
		PyroGeomConverter converter = new PyroGeomConverter(ioptions, data);
		
		GeomComposite<ICompElement> root3d = new GeomComposite<>(new File(fn).getName());
		
		List<ICompElement> grids = converter.convertGrids();
		// The grids group is created only when conversion returns at least one grid, so empty data
		// adds no empty group.
		if(!grids.isEmpty()){
			GeomComposite<ICompElement> gridGroup = new GeomComposite<>(Intl.intl("Grids"));
			gridGroup.addAll(grids);
			root3d.add(gridGroup);
		}
		
		ICompElement rootObj = converter.convertObjects(Intl.intl("Model"));
		root3d.add(rootObj);		
		
		System.out.println("success!!!");
		
		return new IImporter.Result(root3d);
	}
	
}
