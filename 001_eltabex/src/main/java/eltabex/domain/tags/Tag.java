/*
 * Named model object used as a tag. equals and isEquiv both compare names ignoring case, so a tag
 * named "Fire" and one named "fire" count as the same tag.
 */
package eltabex.domain.tags;

import java.io.Serializable;

import eltabex.domain.NamedPyroObject;

/**
 * ID for a tag. 
 * For now, Tags have no other properties.
 */
public class Tag extends NamedPyroObject implements Serializable {
  
  private static final long serialVersionUID = 1L;

  public Tag(String name) {
    super(name);
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Tag)) {
      return false;
    } else {
      return ((Tag)obj).getName().toLowerCase().equals(getName().toLowerCase());
    }
  }

  @Override
  public boolean isEquiv(Object obj) {
    if (!(obj instanceof Tag)) {
      return false;
    } else {
      return ((Tag)obj).getName().toLowerCase().equals(getName().toLowerCase());
    }
  }

}
