// Stand-in for Mekanism's BasicEnergyContainer: only the predicates the mod's mixin reads.
package mekanism.common.capabilities.energy;

import java.util.function.Predicate;

import mekanism.api.AutomationType;

public class BasicEnergyContainer {

    protected final Predicate<AutomationType> canExtract, canInsert;

    public BasicEnergyContainer(Predicate<AutomationType> canExtract, Predicate<AutomationType> canInsert) {
        this.canExtract = canExtract;
        this.canInsert = canInsert;
    }
}
