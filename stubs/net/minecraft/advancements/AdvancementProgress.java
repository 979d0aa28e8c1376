// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has; done when all are. */
public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.criteria = advancement.criteria();
    }

    /**
     * All criteria are needed here; the game needs one per requirement group.
     */
    public boolean isDone() {
        return !criteria.isEmpty() && completed.containsAll(criteria);
    }

    /** Marks a criterion done; false when unknown or already done. */
    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && completed.add(criterion);
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> rest = new ArrayList<>(criteria);
        rest.removeAll(completed);
        return rest;
    }

}
