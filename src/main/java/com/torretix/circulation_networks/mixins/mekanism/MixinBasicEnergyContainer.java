/*
 * Mixes into Mekanism's BasicEnergyContainer so it also implements MekanismEnergyPermissions,
 * answering both queries from the container's own insert and extract predicates.
 */
package com.torretix.circulation_networks.mixins.mekanism;

import com.torretix.circulation_networks.api.MekanismEnergyPermissions;

import java.util.function.Predicate;

import mekanism.api.AutomationType;
import mekanism.common.capabilities.energy.BasicEnergyContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * With remap off, the shadowed field names are matched exactly as written in Mekanism's class.
 */
@Mixin (value = BasicEnergyContainer.class, remap = false)
public abstract class MixinBasicEnergyContainer implements MekanismEnergyPermissions {

    @Shadow
    @Final
    protected Predicate<AutomationType> canExtract;

    @Shadow
    @Final
    protected Predicate<AutomationType> canInsert;

    @Override
    public boolean cfn_canExtractEnergy() {
        // Testing EXTERNAL reports access for outside automation only, not internal or manual
        // transfers.
        return this.canExtract.test(AutomationType.EXTERNAL);
    }

    @Override
    public boolean cfn_canInsertEnergy() {
        return this.canInsert.test(AutomationType.EXTERNAL);
    }
}
