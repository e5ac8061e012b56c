package evdator.data;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.util.Hierarchy;
import evdator.util.MerlinUtil;

/**
 * Two identity maps mirror each other: every child-to-parent entry has the child in that parent's
 * set, and sets that become empty are removed. Identity keys keep objects that are equal but
 * distinct apart.
 */
public class MerlinHierarchy implements Serializable {
    public static final long serialVersionUID=1L;

    private final Map<Object,Object> d_childParentMap=new IdentityHashMap<>();
    private final Map<Object,Set<Object>> d_parentChildMap=new IdentityHashMap<>();

    /**
     * Always returns true. Adding an existing child under a new parent moves it, and nothing
     * checks for cycles.
     */
    public boolean addToHierarchy(final Object parent, final Object child) { //TODO CR: when adding non-Composite MerlinObj's, we do not verify that the parent supports composition ... should we be doing this?
        final Object replaced=d_childParentMap.put(child,parent);
        // The child is already in this parent's set, so the reverse map needs no change.
        if (replaced==parent) return true;
        if (replaced!=null) {
            // Never null here, because the mirror invariant guarantees the old parent has a set.
            final Set<Object> oldChildren=d_parentChildMap.get(replaced);
            oldChildren.remove(child);
            if (oldChildren.isEmpty()) d_parentChildMap.remove(replaced);
        }
        Set<Object> children=d_parentChildMap.get(parent);
        if (children==null) {
            // The linked set keeps children in insertion order.
            children=new LinkedIdentityHashSet();
            d_parentChildMap.put(parent,children);
        }
        children.add(child);
        return true;
    }

    /** @return <b>false</b> only if adding <b>at least one</b> object in <code>children</code> failed */
    public boolean addAllToHierarchy(final Object parent, final Collection<?> children) {
        boolean success=true;
        for (Object child : children) {
            if (!addToHierarchy(parent,child)) success=false;
        }
        return success;
    }

    public boolean removeFromHierarchy(final Object child) {
        final Object parent=d_childParentMap.remove(child);
        // False when the object had no parent in this hierarchy.
        if (parent==null) return false;
        final Set<Object> children=d_parentChildMap.get(parent);
        assert children!=null;
        final boolean removed=children.remove(child);
        assert removed;
        if (children.isEmpty()) d_parentChildMap.remove(parent);
        return true;
    }

    /** @return <b>false</b> only if <b>at least one</b> object in <code>objs</code> was not yet in the hierarchy */
    public boolean removeAllFromHierarchy(final Collection<?> objs) {
        boolean success=true;
        for (Object obj : objs) {
            if (!removeFromHierarchy(obj)) success=false;
        }
        return success;
    }

    /**
     * @return an iterator over the ancestors of <code>child</code> of type <code>parentType</code>, provided by
     *         walking up the parent hierarchy
     */
    public <T> Iterator<T> iterateParents(final Class<T> parentType, final Object child) {
        return Hierarchy.iterateParents(parentType,child,this::getParent);
    }

    /**
     * @param includeObj whether <code>obj</code> itself is tested before its ancestors
     * @param filter the <code>Predicate</code> used to test candidates
     * @return the first ancestor of <code>obj</code> of type <code>type</code> that matches the
     *         <code>filter</code> or <b>null</b> if none matches
     */
    public <T> T getAncestor(Object obj, final boolean includeObj, final Class<T> type, final Predicate<? super T> filter) {
        // With includeObj false, the search starts at the parent, so obj itself is never returned.
        if (!includeObj) obj=getParent(obj);
        for (; obj!=null; obj=getParent(obj)) {
            if (type.isInstance(obj) && filter.test(type.cast(obj))) return type.cast(obj);
        }
        return null;
    }

    public Object getParent(final Object obj) {
        return d_childParentMap.get(obj);
    }

    public Set<Object> getChildren(final Object parent) {
        Set<Object> children=d_parentChildMap.get(parent);
        // The result is either the live internal set or an immutable empty set; callers must not
        // modify it.
        if (children==null) children=Collections.EMPTY_SET;
        return children;
    }

    /**
     * Counts all descendants, not just direct children; for example two children with one child
     * each give 4. Recursion goes as deep as the hierarchy.
     */
    public int getNumChildren(final Object parent) {
        int numChildren=0;
        final Set<Object> children=getChildren(parent);
        for (Object child : children) numChildren+=1+getNumChildren(child);
        return numChildren;
    }

    /** @return a <code>Set</code> of the direct and distinct parents of all objects in <code>objs</code> */
    public Set<Object> getParents(final Collection<?> objs) {
        return Hierarchy.getParents(objs,this::getParent);
    }

    public boolean isDescendent(final Object parent, final Object child) {
        return Hierarchy.isDescendent(parent,child,this::getParent);
    }

    public Object getCommonParent(final Collection<?> objs) {
        return Hierarchy.getCommonParent(objs,this::getParent);
    }

    /** @return the path of <code>child</code>, starting at the root at index 0 */
    public Object[] getPath(final Object child) {
        return Hierarchy.getPath(child,this::getParent);
    }

    /** @return the path of <code>child</code>, starting below or at <code>stopParent</code> (or at the root) */
    public Object[] getPath(final Object child, final Object stopParent, final boolean includeStopParent) {
        return Hierarchy.getPath(child,stopParent,includeStopParent,this::getParent);
    }

    private void getPath(final List<Object> path, final Object obj, final Object stopParent, final boolean includeStopParent) {
        Hierarchy.getPath(path,obj,stopParent,includeStopParent,this::getParent);
    }

    /**
     * Orders objects as in a flattened tree. It compares root-first paths, puts composites before
     * other objects among siblings, then sorts by name ignoring case, then by index in the
     * composite parent, and finally by identity hash.
     */
    public static class FlattenedComparator<T extends IMerlinObj> implements Comparator<T> {
        private final MerlinHierarchy d_hierarchy;

        public FlattenedComparator(final MerlinHierarchy hierarchy) {
            d_hierarchy=hierarchy;
        }

        @Override public int compare(final T o1, final T o2) {
            if (Objects.equals(o1, o2)) return 0;
              
            // Nulls sort first.
            if (o1==null) return -1;
            if (o2==null) return 1;

            final Object[] o1Parents=d_hierarchy.getPath(o1);
            final Object[] o2Parents=d_hierarchy.getPath(o2);
            final int minPathLength=Math.min(o1Parents.length,o2Parents.length);
            for (int i=0; i<minPathLength; ++i) {
                if (o1Parents[i]!=o2Parents[i]) {
                    // When paths split at the root or below a parent that is not a Composite, the
                    // original objects are compared and no index tiebreak is used. Otherwise the
                    // diverging ancestors are compared within their composite parent.
                    return i==0||(!(o1Parents[i-1] instanceof Composite))
                        ? commonParentCompare((T)o1,(T)o2,null)
                        : commonParentCompare((T)o1Parents[i],(T)o2Parents[i],(Composite<? super T>)o1Parents[i-1]);
                }
            }
            //one of o1 and o2 is an ancestor of the other
            return directAncestorCompare(o1,o2);
        }

        /**
         * Reached only when one path is a prefix of the other; the ancestor sorts before its
         * descendant.
         */
        private int directAncestorCompare(final T o1, final T o2) {
            if (d_hierarchy.isDescendent(o1,o2)) return -1;
            if (d_hierarchy.isDescendent(o2,o1)) return 1;
            assert false; //this should not happen
            return Integer.compare(System.identityHashCode(o1),System.identityHashCode(o2));
        }

        private int commonParentCompare(final T o1, final T o2, final Composite<? super T> commonParent) {
            if (!(o1 instanceof Composite) && o2 instanceof Composite) return 1;
            if (o1 instanceof Composite && !(o2 instanceof Composite)) return -1;
            //else: (o1 instanceof Composite) == (o2 instanceof Composite)
            //so compare names
            final int nameComp=MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
            if (nameComp!=0) return nameComp;
            //OK, the names are the same
            if (commonParent==null) return Integer.compare(System.identityHashCode(o1),System.identityHashCode(o2));
            return Integer.compare(commonParent.indexOf((ICompElement)o1),commonParent.indexOf((ICompElement)o2));
        }
    }

    // Finds a descendant of dstRoot of type searchType whose path of names below dstRoot equals the path of
    // names from srcRoot (exclusive) down to srcObject. Names are compared exactly.
    public <T> Optional<T> findExistingGroup(final EvdatorData md, final Class<T> searchType, final Object dstRoot, final Object srcObject, final Object srcRoot) {
        // Excludes srcRoot, so srcObject must lie strictly below srcRoot; otherwise the path is
        // empty and igPath[0] fails.
        final Object[] igPath=getPath(srcObject,srcRoot,false);

        final Deque<FindNode> open=new ArrayDeque<FindNode>();
        open.addLast(new FindNode(dstRoot,0));
        while (!open.isEmpty()) {
            // Taking from the same end items are added makes this a depth-first search. Every
            // same-named group is explored, and the first one reached at full depth is returned.
            final FindNode node=open.removeLast();
            final String name=MerlinUtil.getName(igPath[node.pathIx]);

            for (T group : theUtil.filter(getChildren(node.parent),searchType)) {
                if (MerlinUtil.getName(group).equals(name)) {
                    if (node.pathIx==igPath.length-1) return Optional.of(group);
                    open.addLast(new FindNode(group,node.pathIx+1));
                }
            }
        }
        return Optional.empty();
    }

    private static class FindNode {
        public final Object parent;
        public final int pathIx;

        public FindNode(final Object parent, final int pathIx) {
            this.parent=parent;
            this.pathIx=pathIx;
        }
    }
}
