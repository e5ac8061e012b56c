/*
 * Merges two or more selected imported-geometry objects into one. The action stays enabled only
 * while the selection qualifies. A run picks a single import type (the most common one, after the
 * user confirms), prepares deletion of the originals, and builds the merged object from a clone of
 * the first. It then returns a task that, inside a write lock and one undo step, deletes the
 * originals and adds the merged object under their shared scene-geometry parent.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.IntPredicate;

import javax.swing.JOptionPane;

import melvotra.geometry.objs.node.GeomNodesMerger;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public class MergeImportedGeomAction extends AMerlinOp implements IEventObserver{
	public static final UIHook UI_HOOK=new UIHook(new MergeImportedGeomAction(),Intl.intl("Merge selected objects,-,Merge the selected objects into a single object."));

	{
		SelectionObserver.add(this,ImportedGeom.class);
		update(null);
	}

	@Override
	public void update(Events events){
		EvdatorData md=EvdatorApp.getApp().getData();
		setEnabled(testSelection(md));
	}

	public static boolean testSelection(EvdatorData md){
		IFilteredCollection<IMerlinObj> igeom=getObjs(md);
		// The selection must contain an ImportedGeom, must flatten to at least two mergeable
		// objects, and the filtered collection must report itself exclusive.
		return !md.selection.flatten(ImportedGeom.class).isEmpty()
			&& testFilteredSize(MerlinUtil.flatten(igeom),size -> size>=2)
			&& igeom.isExclusive();
	}

	public static IFilteredCollection<IMerlinObj> getObjs(EvdatorData md){
		// Groups count only when they sit under sceneGeom, while ImportedGeom objects count
		// anywhere.
		return md.selection.get(IMerlinObj.class,obj
			-> obj instanceof ImportedGeom || (obj instanceof GeomComposite && md.hierarchy.isDescendent(md.sceneGeom,obj)));
	}

	/**
	 * Counts lazily and stops once the predicate holds. For size>=2: test(0) is false, the first
	 * hasNext makes size 1 (false), the second makes size 2 (true). At most two elements are
	 * visited.
	 */
	private static boolean testFilteredSize(Collection<?> coll,IntPredicate testSize){
		int size=0;
		if(testSize.test(size)){
			return true;
		}
		Iterator<?> it=coll.iterator();
		while(it.hasNext()){
			++size;
			if(testSize.test(size)){
				return true;
			}
			it.next();
		}
		return false;
	}

	@Override
	public void run(EvdatorApp app,EvdatorData md){
		Optional<Runnable> task=startUiMerge(app,md,getObjs(md));
		// The task is empty when the user cancels the import-type prompt or the delete does not
		// report SUCCESS.
		if(task.isEmpty()){
			return;
		}
		task.get().run();
	}

	public static Optional<Runnable> startUiMerge(EvdatorApp app,EvdatorData md,Collection<IMerlinObj> objs){
		Runnable delTask=() -> {};
		{
			// The removal list is copied so that deletion does not depend on the caller's
			// collection.
			Collection<IMerlinObj> toRemove=new ArrayList<>(objs);
			Collection<ImportedGeom> igeoms=MerlinUtil.flatten(objs,ImportedGeom.class);

			// This requires at least one ImportedGeom, which testSelection ensures; the first
			// one's type is the default.
			ImportType importType=igeoms.iterator().next().getImportedType();
			Collection<ImportType> importTypes=theUtil.map(igeoms,ig -> (ImportType)ig.get(ImportedGeom.PROP_IMPORTED_TYPE));
			if(!theUtil.isUniform(importTypes)){
				// When types differ, the most frequent one wins, so types [A, A, B] resolve to A.
				Pair<ImportType,Integer> maxType=theUtil.getMaxOccurrence(importTypes,ImportType.class);
				assert(maxType!=null);
				importType=maxType.v1;
				int option=md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
					String.format(
						"<html>"
							+Intl.intl("The selected objects have different <b>Import Types</b>. The resulting object be assigned<br>\"%s\", which can be changed in the property panel."),
						maxType.v1.name),
					Intl.intl("Different BIM Types"),JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE));
				if(option!=JOptionPane.OK_OPTION){
					return Optional.empty();
				}
			}

			// The delete runnable is kept and run only inside the returned task, next to the add.
			Pair<Delete.DelStatus,Runnable> status=Delete.startUiDelete(app,md,toRemove,false);
			if(status.v1!=Delete.DelStatus.SUCCESS){
				return Optional.empty();
			}
			delTask=status.v2;

			// The merged object takes the name of the first object in the removal list.
			ImportedGeom toAdd=merge(igeoms,MerlinUtil.getName(toRemove.iterator().next()),importType);
			Object commonParent=md.hierarchy.getCommonParent(toRemove);
			GeomComposite<? super ImportedGeom> parent;
			// A shared group under sceneGeom becomes the new parent; otherwise the object goes at
			// the sceneGeom root.
			if(commonParent instanceof GeomComposite && md.hierarchy.isDescendent(md.sceneGeom,commonParent)){
				parent=(GeomComposite<? super ImportedGeom>)commonParent;
			}else{
				parent=md.sceneGeom;
			}
			// An effectively final copy so the lambda can capture it.
			Runnable deleteTask=delTask;
			return Optional.of(() -> {
				// The delete and the add share one write lock and one "Merge objects" undo step,
				// and the delete runs first.
				try(EvdatorData.WriteLock lock=md.lockWrite()){
					Undo.begin(Intl.intl("Merge objects"));
					deleteTask.run();
					AddObject.add(md,parent,Collections.singleton(toAdd));
					Undo.end(md);
				}
			});
		}
	}


	public static ImportedGeom merge(Collection<ImportedGeom> igeoms,String name,ImportType itype){
		assert(!igeoms.isEmpty());
		ImportedGeom first=igeoms.iterator().next();
		// A single object is returned as it is, without cloning, renaming or changing its import
		// type.
		if(igeoms.size()==1){
			return first;
		}

		GeomNodesMerger builder=new GeomNodesMerger();
		PropsBuilder props=new PropsBuilder();
		for(ImportedGeom obj : igeoms){
			IGeomNode geom=obj.getGeom();
			int numPrims=geom.getNumPrims(7);
			// The same primitive count is given to both builders so that display properties line
			// up with the merged primitives.
			props.add(obj.getDisplayProps(),numPrims);
			builder.add(geom,numPrims);
		}
		IGeomNode node=builder.finish();

		// Cloning the first object keeps its other properties; the name, geometry, display
		// properties and import type are then replaced.
		ImportedGeom merged=first.clone();
		merged.setName(name);
		merged.setGeom(node);
		merged.setDisplayProps(props.finalizeProps());
		merged.setImportedType(itype);

		return merged;
	}
}
