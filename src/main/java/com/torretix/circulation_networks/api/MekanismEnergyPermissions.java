package com.torretix.circulation_networks.api;

/// What outside blocks may do with a Mekanism energy container, added to it by the mod's mixin.
public interface MekanismEnergyPermissions {

    boolean cfn_canExtractEnergy();

    boolean cfn_canInsertEnergy();
}
