/*
 * Finds references from model objects to other model objects, such as geometry or rooms to
 * materials and proxies to the objects they stand for. Each ReferencingType entry names a source
 * class, how to fetch candidate sources from EvdatorData, the target classes it may yield, and a
 * GetDeps that reports each reference to a callback. Entries come from a built-in list plus the
 * TypeDependency components. The public overloads turn a class, a bitmask of Type flags or a class
 * predicate into one class predicate. They then walk every entry whose targets can match, and
 * filter each reported pair by target class and the caller's test before handing it to the
 * consumer.
 */
package evdator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;

import evdator.EvdatorApp;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.Proxy;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.geom.ISchematicConnector;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicCorridor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.comps.TypeDependency;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.species.Species;
import evdator.feature.tags.Tag;

/**
 * Class for getting the references from merlin objects to other merlin objects
 * 
 *
 */
public class Dependencies {


	/**
	 * Matches a class when it is a subclass or a superclass of any listed type, so a broad target
	 * such as ICompElement still passes a mask that selects only Material, and the reverse.
	 */
	private static class ClassTest<T> implements Predicate<Class<? extends T>> {
		
		private final List<Class<? extends T>> types;
		
		public ClassTest(List<Class<? extends T>> types)
		{
			this.types = types;
		}
		
		@Override
		public boolean test(Class<? extends T> t) {
			for(Class<? extends T> type : types)
				if (type.isAssignableFrom(t) || t.isAssignableFrom(type))
					return true;
			return false;
		}
		
	}

	/**
	 * Passes an always-true class predicate, so every reference type is walked and only
	 * referencedTest filters targets.
	 */
	public static void getObjReferences(EvdatorData md, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{
		getObjReferences(md, Predicates.alwaysTrue(), referencedTest, references);
	}
	
	/**
	 * True when every bit of type is set in types; e.g. types 0b101 with TYPE_MATERIAL's flag
	 * 0b100 gives true, with TYPE_ROOM's 0b010 gives false.
	 */
	private static boolean test(int types, int type)
	{
		return (types & type) == type;
	}
	
	public static void getObjReferences(EvdatorData md, int types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{
		Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> predicates = finalizePredicates(types, referencedTest);
		getObjReferences(md, predicates.v1, predicates.v2, references);
	}

	/**
	 * Collects the class of each Type whose flag is set in the mask and pairs a ClassTest over
	 * them with the unchanged referencedTest; a mask of zero gives an empty list, which matches no
	 * class.
	 */
	private static Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> finalizePredicates(
			int types, Predicate<? super IMerlinObj> referencedTest) {
		List<Class<? extends IMerlinObj>> clazzes = new ArrayList<>();
		for(Type type : Type.values())
			if (test(types, type.flag))
				clazzes.add(type.mtype);
		return new Pair<>(new ClassTest<>(clazzes), referencedTest);
	}
	
	/**
	 * Gathers distinct referenced objects of class T in first-seen order; the casts hold because
	 * addRef checks the target class before it calls referencedTest.
	 */
	public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(EvdatorData md, Class<T> type, Predicate<? super T> referencedTest)
	{
		LinkedIdentityHashSet<T> result = new LinkedIdentityHashSet<>();
		getObjReferences(md,
				t -> type.isAssignableFrom(t),
				o -> referencedTest.test((T) o),
				(src, target) -> result.add((T) target));
		return result;
	}
	
	public static <T> void getObjReferences(EvdatorData md, Class<T> type, Predicate<? super T> referencedTest, BiConsumer<? super IMerlinObj, ? super T> references)
	{
		getObjReferences(md,
				t -> type.isAssignableFrom(t),
				o -> referencedTest.test((T) o),
				(src, target) -> references.accept(src, (T) target));
	}

	/**
	 * Each entry whose target classes can match fetches its own sources from md and hands them to
	 * the collection overload, which tries every entry on them again; sources fetched by two
	 * entries, such as floor members, are walked once per entry, so a consumer may receive the
	 * same pair more than once.
	 */
	public static void getObjReferences(EvdatorData md, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{

		for(ReferencingType depType : getRefTypes())
			if (testAny(types, depType.targetTypes))
			{
				getObjReferences(depType.getSources.apply(md), types, referencedTest, references);
			}
	}
	
	private static boolean testAny(Predicate<Class<? extends IMerlinObj>> test, Class<? extends IMerlinObj>... types)
	{
		for(Class<? extends IMerlinObj> type : types)
			if (test.test(type))
				return true;
		return false;
	}
	
	

	public static <T extends IMerlinObj> void getObjReferences(Collection<? extends IMerlinObj> sourceObjs, Class<T> type, Predicate<? super T> referencedTest, BiConsumer<? super IMerlinObj, ? super T> references)
	{
		getObjReferences(sourceObjs,
				t -> type.isAssignableFrom(t),
				o -> referencedTest.test((T) o),
				(src, target) -> references.accept(src, (T) target));
	}

	public static void getObjReferences(Collection<? extends IMerlinObj> sourceObjs, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
	{
		IGetDepsCallback callback = new IGetDepsCallback()
		{
			
			@Override
			public boolean addRef(IMerlinObj src, IMerlinObj target) {
				// Null ends are skipped with true. A pair whose target passes both tests goes to
				// references, or returns false if references is null, which ends addRefs and the
				// ImportedGeom loop. The class test runs first so the typed casts inside
				// referencedTest only see matching targets.
				if (src != null && target != null)
					if (types.test(target.getClass()) && referencedTest.test(target))
						if (references != null) references.accept(src, target);
						else return false;
				return true;
			}

			@Override
			public <TargetT extends IMerlinObj> boolean addRefs(IMerlinObj src, Class<TargetT> targetType, Collection<? extends TargetT> targets) {
				// Skips the whole collection when its declared element class cannot match;
				// otherwise addRef still checks each target.
				if (types.test(targetType))
					return addRefs(src, targets);
				else
					return true;
			}
		};
		
		for(ReferencingType dep : getRefTypes())
			if (dep.testTypes(types))
			{
				// Each GetDeps receives only what MerlinUtil.flatten yields for its entry's source
				// class, which the unchecked cast in ReferencingType relies on.
				for(IMerlinObj obj : MerlinUtil.flatten(sourceObjs, dep.srcType))
					dep.getDeps.get(obj, callback);
			}
	}
	
	/**
	 * Receives references found by a GetDeps; a false return tells the reporter to stop.
	 */
	public interface IGetDepsCallback {
		public boolean addRef(IMerlinObj src, IMerlinObj target);
		
		public default boolean addRefs(IMerlinObj src, Collection<? extends IMerlinObj> targets)
		{
			for(IMerlinObj target : targets)
				if (!addRef(src, target))
					return false;
			return true;
		}
		
		public <TargetT extends IMerlinObj> boolean addRefs(IMerlinObj src, Class<TargetT> targetType, Collection<? extends TargetT> targets);
	}	
	
	public interface GetDeps<SrcType extends IMerlinObj>
	{
		public void get(SrcType source, IGetDepsCallback callback);
	}
	
	public enum Type
	{
		TYPE_ELEVATOR(Elevator.class),
		TYPE_ROOM(ISchematicRoom.class),
		TYPE_MATERIAL(Material.class),
		TYPE_DOOR(ISchematicConnector.class),
		TYPE_FLOWELEMENT(FlowElement.class),
		TYPE_TAG(Tag.class),
		TYPE_SPECIES(Species.class),
		TYPE_SOURCE_SINK_ELEMENT(SourceSinkElement.class),
		TYPE_AIR_HANDLING_SYSTEM(SimpleAHS.class);
				
		public final int flag;
		public final Class<? extends IMerlinObj> mtype;
		
		private Type(Class<? extends IMerlinObj> type)
		{
			// Each constant gets its own bit from its position, e.g. TYPE_ELEVATOR 1, TYPE_ROOM 2,
			// TYPE_MATERIAL 4, so reordering constants changes every mask value.
			flag = 1 << ordinal();
			mtype = type;
		}
	}
	
	public static class ReferencingType
	{
		public final Class<? extends IMerlinObj> srcType;
		public final GetDeps<IMerlinObj> getDeps;
		public final Function<EvdatorData, Collection<? extends ICompElement>> getSources;
		public final Class<? extends IMerlinObj> targetTypes[];
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		public <SrcType extends IMerlinObj> ReferencingType(Class<SrcType> srcType,
				Function<EvdatorData, Collection<? extends ICompElement>> getSources,
				GetDeps<SrcType> getDeps,
				Class<? extends IMerlinObj> ... targetTypes)
		{
			this.srcType = srcType;
			// Adapts the typed GetDeps to IMerlinObj with an unchecked cast, so callers must pass
			// sources of srcType.
			this.getDeps = (source, callback) -> getDeps.get((SrcType)source, callback);
			this.getSources = getSources;
			this.targetTypes = targetTypes;
		}
		
		public boolean testTypes(Predicate<Class<? extends IMerlinObj>> test)
		{
			return testAny(test, targetTypes);
		}
	}
	
	
	/**
	 * Builds a fresh list on each call, built-in entries first, then the entries each
	 * TypeDependency component supplies, appended into the same list through the toCollection
	 * supplier; the copy is needed because List.of is immutable.
	 */
	public static Collection<ReferencingType> getRefTypes()
	{
		Collection<ReferencingType> refTypeInfo = new ArrayList<>();
		refTypeInfo.addAll(getPlatformRefTypes());
		EvdatorApp.getApp()
			.getComponents(TypeDependency.class)
			.stream()
			.flatMap(td -> td.getRefTypeInfo().stream())
			.collect(Collectors.toCollection(() -> refTypeInfo));
		
		return refTypeInfo;
	}

	private static Collection<ReferencingType> getPlatformRefTypes() {
		return List.of(
				new ReferencingType(ImportedGeom.class, md -> md.sceneGeom.getMembers(),
						(ig, callback) -> {
							int numPrims = ig.getGeom().getNumPrims(7);
							IPropsSrc props = ig.getDisplayProps();
							
							// Steps over runs of primitives that share display properties, reading
							// each run once; e.g. with 10 primitives in runs of 4 and 6, offsets 0
							// and 4 are read.
							for(int offset = 0; offset < numPrims; offset+= props.getUniformCount(offset, numPrims - offset))
							{
								IPrimProps pprops = props.get(offset);
								// A false from the callback stops scanning this geometry.
								if (!callback.addRef(ig, (Material)pprops.getMaterial()))
									break;
							}
						}, Material.class),
				new ReferencingType(Proxy.class, md -> md.proxies.getAllProxies(),
						(proxy, callback) -> callback.addRef(proxy, proxy.getObj()), ICompElement.class),
				new ReferencingType(SchematicRoom.class, md -> md.floors.getMembers(),
						(room, callback) -> callback.addRef(room, (Material)room.getMaterial()), Material.class),
				new ReferencingType(ElevatorRoom.class, md -> md.elevators.getMembers(),
						(room, callback) -> callback.addRef(room, (Material)room.getMaterial()), Material.class),
				new ReferencingType(SchematicCorridor.class, md -> md.floors.getMembers(),
						(corr, callback) -> callback.addRef(corr, (Material)corr.getMaterial()), Material.class)
				);
	}
}
