// Stand-in for the Paper API's org.bukkit.entity.HumanEntity: a human that can hold an inventory
package org.bukkit.entity;

public interface HumanEntity {
}
