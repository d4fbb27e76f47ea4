// Stand-in for Mekanism's AutomationType: who is asking a container.
package mekanism.api;

public enum AutomationType { EXTERNAL, INTERNAL, MANUAL }
