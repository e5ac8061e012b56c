/*
 * Lists wind profiles for the manager dialog, sorted case-insensitively by name. size counts
 * everything that flatten() returns from the root, while getSorted keeps only WindProfile
 * instances.
 */
package evdator.feature.windprofiles;

import java.util.Collection;
import java.util.stream.Collectors;

import evdator.gui.ManagerDlg;

public class WindProfileManager implements ManagerDlg.IManager<WindProfile> {
    private final WindProfileRoot d_objs;
    public WindProfileManager(WindProfileRoot objs) {
        d_objs = objs;
    }

    @Override
    public int size() {
        return d_objs.flatten().size();
    }

    @Override
    public String describe(WindProfile obj) {
        return obj.getName();
    }

    @Override
    public Collection<WindProfile> getSorted() {
        return d_objs.flatten(WindProfile.class)
            .stream()
            .sorted((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()))
            .collect(Collectors.toList());
    }

    WindProfileRoot getRoot() {
        return d_objs;
    }

}
