/*
 * Starts Mixin with the mod's config before a BasicEnergyContainer is built. It then expects the
 * mixed-in permission methods to report true for an extract predicate that accepts EXTERNAL and
 * false for an insert predicate that accepts only INTERNAL.
 */
package com.torretix.circulation_networks.mixins.mekanism;

import static org.junit.jupiter.api.Assertions.*;

import com.torretix.circulation_networks.api.MekanismEnergyPermissions;

import host.MixinHost;
import mekanism.api.AutomationType;
import mekanism.common.capabilities.energy.BasicEnergyContainer;

import org.junit.jupiter.api.Test;

class MixinBasicEnergyContainerTest {

    @Test
    void answersWhatThePredicatesAllowForExternalAutomation() throws Exception {
        MixinHost.start("circulation_networks.mixins.json");
        Object container = new BasicEnergyContainer(AutomationType.EXTERNAL::equals, AutomationType.INTERNAL::equals);
        assertTrue(((MekanismEnergyPermissions) container).cfn_canExtractEnergy());
        assertFalse(((MekanismEnergyPermissions) container).cfn_canInsertEnergy());
    }
}
