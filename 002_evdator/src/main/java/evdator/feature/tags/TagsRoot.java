/*
 * A Composite root that holds Tag elements under the title "Tags" and creates TagNode composites
 * as its groups. Its name generator is carried over when state is restored from another TagsRoot.
 */
package evdator.feature.tags;

import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;

public class TagsRoot extends Composite<Tag> {
	
	private static final long serialVersionUID = 1L;
	
	private NameGenerator d_nameGen = new NameGenerator(Intl.intl("Tag"));
	
	public TagsRoot() {
		super(Intl.intl("Tags"));
	}
	
	@Override
	public void restoreFrom(final Object obj) {
		super.restoreFrom(obj);
		if (!(obj instanceof TagsRoot)) {
			return;
		}
		final TagsRoot restoreObj = (TagsRoot) obj;
		// The generator reference is taken from the source. A source that is not a TagsRoot keeps
		// the current generator.
		d_nameGen = restoreObj.d_nameGen;
	}
	
	@Override
	public Composite<Tag> newGroup(final String name) {
		return new TagNode(name);
	}
	
	@Override
	public String getNewGroupName() {
		return Intl.intl("Tag Group");
	}
	
	static class TagNode extends Composite<Tag> {
		
		private static final long serialVersionUID = -542581507159290886L;
		
		public TagNode(final String name) {
			super(name);
		}
	}
}
