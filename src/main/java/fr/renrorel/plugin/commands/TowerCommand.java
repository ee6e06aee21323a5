/*
 * Runs the tower command for players. The first argument picks a handler: create an antenna site
 * at the block the player looks at, add a carrier's transmitter of a given type above a site, show
 * site details to players or admins, list a carrier's sites, list tower types, rename a site, or
 * mark a transmitter broken. Tab completion is built from the same carrier and site data. Handlers
 * read and change state only through the plugin's carrier manager, tower manager, config and
 * language manager. Replies come from language keys, some filled with placeholders.
 */
package fr.renrorel.plugin.commands;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as both executor and tab completer. Each handler checks in this order: its own permission
 * node, then the argument count, then carrier and site lookups, and only then changes anything.
 * All errors are reported to the player as messages.
 */
public class TowerCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin entry point, used for every manager lookup; this is the only state the class
     * keeps.
     */
    private final TelecomPlugin plugin;

    public TowerCommand(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command blocks are turned away here because every handler needs a Player for
        // permission checks, a UUID or a target block.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("players_only"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        String subCommand = args[0];

        // Sub-commands are matched case-insensitively, so "CREATE" works like "create"; any
        // unknown word falls back to the help text.
        switch (subCommand.toLowerCase()) {
            case "create":
                handleCreate(player, args);
                break;
            case "setnetwork":
                handleSetNetwork(player, args);
                break;
            case "info":
                handleInfo(player, args);
                break;
            case "admininfo":
                handleAdminInfo(player, args);
                break;
            case "list":
                handleList(player);
                break;
            case "typelist":
                handleTypeList(player);
                break;
            case "rename":
                handleRename(player, args);
                break;
            case "break":
                handleBreak(player, args);
                break;
            default:
                sendHelp(player);
                break;
        }

        // Always returns true, so Bukkit never prints the registered usage string; each handler
        // reports its own usage errors.
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // The first argument always gets the full fixed list of sub-commands, whatever has been
        // typed so far.
        if (args.length == 1) {
            return Arrays.asList("create", "setnetwork", "info", "list", "typelist", "rename", "break", "admininfo");
        } else if (args.length == 2) {
            // For the second argument, create and setnetwork suggest carrier names, while break,
            // rename, info and admininfo suggest site ids.
            if (args[0].equalsIgnoreCase("create") || args[0].equalsIgnoreCase("setnetwork")) {
                return plugin.getCarrierManager().getAllCarriers().stream()
                        .map(Carrier::getName)
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("break") || args[0].equalsIgnoreCase("rename") || args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("admininfo")) {
                return plugin.getTowerManager().getAllSites().stream()
                        .map(AntennaSite::getId)
                        .collect(Collectors.toList());
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("rename")) {
                return new ArrayList<>(); // Pas de suggestion pour le nouveau nom du site
            } else if (args[0].equalsIgnoreCase("setnetwork")) {
                // setnetwork's third argument suggests every tower type, copied into a new list.
                return new ArrayList<>(plugin.getTowerManager().getAllTowerTypes());
            } else if (args[0].equalsIgnoreCase("break")) {
                String siteId = args[1];
                Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteById(siteId);
                
                // Each carrier UUID key on the site is resolved to a carrier name by a linear scan
                // of all carriers; keys with no matching carrier become null and are dropped by
                // the nonNull filter.
                if (siteOpt.isPresent()) {
                    // Si le site existe, on propose les opérateurs présents sur ce site
                    return siteOpt.get().getCarrierTransmitters().keySet().stream()
                            .map(uuid -> plugin.getCarrierManager().getAllCarriers().stream()
                                    .filter(car -> car.getUuid().equals(uuid))
                                    .findFirst()
                                    .map(Carrier::getName)
                                    .orElse(null))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                } else {
                    // Si le site est inconnu, on propose tous les opérateurs
                    return plugin.getCarrierManager().getAllCarriers().stream()
                            .map(Carrier::getName)
                            .collect(Collectors.toList());
                }
            }
        } else if (args.length == 4) {
            // For break's fourth argument, the suggestions are the types of that carrier's
            // transmitters at that site; if the site or carrier is unknown, every tower type is
            // offered instead.
            if (args[0].equalsIgnoreCase("break")) {
                String siteId = args[1];
                String carrierName = args[2];
                Carrier carrier = plugin.getCarrierManager().getCarrier(carrierName);
                Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteById(siteId);
                
                if (siteOpt.isPresent() && carrier != null) {
                    return siteOpt.get().getTransmitters(carrier.getUuid()).stream()
                            .map(Transmitter::getType)
                            .collect(Collectors.toList());
                }
                return new ArrayList<>(plugin.getTowerManager().getAllTowerTypes());
            }
        }
        // Returning null for any other position or sub-command lets Bukkit fall back to its
        // default completion of online player names.
        return null;
    }

    /**
     * The first six lines go to everyone; the rename, admininfo and break lines are shown only
     * with the tabernatelecom.admin node, while the handlers themselves check their own separate
     * nodes.
     */
    private void sendHelp(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_title"));
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_create"));
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_setnetwork"));
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_info"));
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_list"));
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_typelist"));
        if (player.hasPermission("tabernatelecom.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_rename"));
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_admininfo"));
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_help_break"));
        }
    }

    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.tower.create")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }

        // args[1] must hold the carrier name; without it only the usage message is sent.
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_usage_create"));
            return;
        }

        String carrierName = args[1];
        Carrier carrier = plugin.getCarrierManager().getCarrier(carrierName);

        if (carrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_found", "carrier", carrierName));
            return;
        }

        // Only the carrier's owner, compared by UUID, may create sites for it; server operators
        // skip this check.
        if (!carrier.getOwner().equals(player.getUniqueId()) && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_owner"));
            return;
        }

        // Takes the first block within 5 blocks along the player's line of sight, or null if there
        // is none; air is also refused so a site is always placed on a real block.
        Block block = player.getTargetBlockExact(5);
        if (block == null || block.getType() == Material.AIR) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_look_at_block"));
            return;
        }

        // A block location can hold only one site, so an existing site is reported by its id
        // instead of being replaced.
        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteAt(block.getLocation());
        if (siteOpt.isPresent()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_exists_here", "id", siteOpt.get().getId()));
            return;
        }

        // The tower manager builds the site and assigns its id; the returned site supplies the id
        // for the confirmation.
        AntennaSite site = plugin.getTowerManager().createSite(block.getLocation(), carrier);
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_created", Map.of("id", site.getId(), "carrier", carrier.getName())));
    }

    /**
     * Adds a transmitter of the given type for a carrier on the block the player looks at, as long
     * as a site lies on that block or below it. If the economy is on, it charges the carrier owner
     * the type's price.
     */
    private void handleSetNetwork(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.tower.create")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }

        // Needs both args[1], the carrier, and args[2], the tower type.
        if (args.length < 3) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_no_network"));
            return;
        }

        String carrierName = args[1];
        String type = args[2];
        Carrier carrier = plugin.getCarrierManager().getCarrier(carrierName);

        if (carrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_found", "carrier", carrierName));
            return;
        }

        if (!carrier.getOwner().equals(player.getUniqueId()) && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_owner"));
            return;
        }

        // The type is checked before the block lookup, so a bad type is reported even when the
        // player is not looking at anything.
        if (!plugin.getTowerManager().isValidTowerType(type)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_network_invalid", "type", type));
            return;
        }

        Block block = player.getTargetBlockExact(5);
        if (block == null || block.getType() == Material.AIR) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_look_at_block"));
            return;
        }

        // Only block materials accepted by the tower manager can carry a transmitter.
        if (!plugin.getTowerManager().isValidTowerBlock(block.getType())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_invalid_block"));
            return;
        }

        // Chercher le site d'antenne dans les blocs en dessous (distance configurable)
        AntennaSite site = null;
        // Scans maxDist blocks straight down, starting with the targeted block itself (i = 0).
        // With the default of 10 and a target at y=70, it checks y=70 down to y=61, so a site at
        // y=60 is not found. The nearest site wins.
        int maxDist = plugin.getConfigManager().getConfig().getInt("towers.max-transmitter-distance", 10);
        
        for (int i = 0; i < maxDist; i++) {
            Block b = block.getWorld().getBlockAt(block.getX(), block.getY() - i, block.getZ());
            Optional<AntennaSite> s = plugin.getTowerManager().getSiteAt(b.getLocation());
            if (s.isPresent()) {
                site = s.get();
                break;
            }
        }

        if (site == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_no_site_below"));
            return;
        }

        // Vérifier si un émetteur (de n'importe quel opérateur) occupe déjà ce bloc
        boolean hasTransmitterHere = site.getCarrierTransmitters().values().stream()
                .flatMap(Collection::stream)
                .anyMatch(t -> t.getLocation().equals(block.getLocation()));

        // A transmitter from any carrier on this exact block location blocks the add, so through
        // this command one block holds at most one transmitter.
        if (hasTransmitterHere) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_transmitter_exists"));
            return;
        }

        List<Transmitter> existing = site.getTransmitters(carrier.getUuid());
        // Types are compared case-insensitively, so a carrier gets at most one transmitter of each
        // type per site, for example "4G" and "4g" count as the same type.
        boolean alreadyHas = existing.stream().anyMatch(t -> t.getType().equalsIgnoreCase(type));

        if (alreadyHas) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_has_network", Map.of("type", type, "id", site.getId())));
            return;
        }

        // Payer pour ajouter le réseau
        boolean economyEnabled = plugin.getConfigManager().getConfig().getBoolean("economy.tower-price.enabled", true);
        // Payment applies only when the economy setting is on (default true) and the type's price
        // is above zero, so a price of 0 installs for free.
        double price = plugin.getTowerManager().getTowerPrice(type);
        if (economyEnabled && price > 0) {
            // If no Vault economy is registered, nothing is added and nothing is charged.
            if (TelecomPlugin.getEconomy() == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("vault_not_found"));
                return;
            }
            // The money comes from the carrier owner's account, not from the player running the
            // command, so an operator acting for another carrier charges that owner. OfflinePlayer
            // is used so the owner does not need to be online.
            OfflinePlayer ownerPlayer = Bukkit.getOfflinePlayer(carrier.getOwner());
            // Funds are checked before the withdrawal, so an owner who cannot pay aborts the add
            // with no charge made.
            if (!TelecomPlugin.getEconomy().has(ownerPlayer, price)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("carrier_no_funds", "price", String.valueOf(price)));
                return;
            }

            TelecomPlugin.getEconomy().withdrawPlayer(ownerPlayer, price);
            // This confirmation uses the economy's currency formatting, while the no-funds message
            // above shows the raw String.valueOf(price), such as "150.0".
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_pay_install", "price", TelecomPlugin.getEconomy().format(price)));
        }

        // The transmitter is recorded at the targeted block, which may sit above the site block,
        // and only after any payment has succeeded.
        plugin.getTowerManager().addTransmitter(site, carrier, type, block.getLocation());
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_network_added", Map.of("type", type, "id", site.getId())));
    }

    /**
     * Shows a site's header and owner to anyone with the info node, then lists only the
     * transmitters that belong to the caller's own carrier, if the caller owns one.
     */
    private void handleInfo(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.tower.info")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_no_permission_info"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_usage_info"));
            return;
        }

        String siteId = args[1];
        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteById(siteId);

        if (siteOpt.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_not_found", "id", siteId));
            return;
        }

        AntennaSite site = siteOpt.get();
        // May be null when the player owns no carrier; this is checked only after the header and
        // owner lines have been sent.
        Carrier playerCarrier = plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId());

        Component header = Component.text("--- Site #" + site.getId(), NamedTextColor.YELLOW);
        if (site.getName() != null && !site.getName().isEmpty()) {
            header = header.append(Component.text(" (" + site.getName() + ")", NamedTextColor.GOLD));
        }
        player.sendMessage(header.append(Component.text(" ---", NamedTextColor.YELLOW)));

        // Resolves the owner name in steps. It starts from the unknown-owner text, first matches
        // the site owner UUID against carrier UUIDs, then tries it as a player UUID, and keeps the
        // default if that player has no known name.
        String ownerName = plugin.getLanguageManager().getRawMessage("tower_info_unknown_owner");
        Carrier ownerCarrier = plugin.getCarrierManager().getAllCarriers().stream()
                .filter(c -> c.getUuid().equals(site.getOwner()))
                .findFirst()
                .orElse(null);
        if (ownerCarrier != null) {
            ownerName = ownerCarrier.getName();
        } else {
            OfflinePlayer op = Bukkit.getOfflinePlayer(site.getOwner());
            if (op != null && op.getName() != null) {
                ownerName = op.getName();
            }
        }
        player.sendMessage(Component.text(plugin.getLanguageManager().getRawMessage("tower_info_owner") + " ", NamedTextColor.GRAY)
                .append(Component.text(ownerName, NamedTextColor.WHITE)));

        // Players without a carrier see the header and owner, then a no-carrier notice instead of
        // a transmitter list.
        if (playerCarrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("gui_no_carrier"));
            return;
        }

        // The {carrier} placeholder is replaced by hand because getRawMessage returns the unfilled
        // text.
        player.sendMessage(Component.text(plugin.getLanguageManager().getRawMessage("tower_info_networks").replace("{carrier}", playerCarrier.getName()), NamedTextColor.GRAY));
        // Sorting is done on a copy, so the list returned by the site keeps its own order.
        List<Transmitter> myTransmitters = new ArrayList<>(site.getTransmitters(playerCarrier.getUuid()));
        
        if (myTransmitters.isEmpty()) {
            player.sendMessage(Component.text(plugin.getLanguageManager().getRawMessage("tower_info_none"), NamedTextColor.GRAY));
        } else {
            // Sorts ascending by the configured speed of each type. With speeds 1.0 and 5.0, the
            // 1.0 type is listed first.
            myTransmitters.sort((t1, t2) -> Double.compare(plugin.getTowerManager().getTowerSpeed(t1.getType()), plugin.getTowerManager().getTowerSpeed(t2.getType())));
            for (Transmitter t : myTransmitters) {
                String label = plugin.getTowerManager().getTowerLabel(t.getType());
                // Broken transmitters show in red with the broken status text; working ones show
                // in green.
                NamedTextColor color = t.isBroken() ? NamedTextColor.RED : NamedTextColor.GREEN;
                String status = t.isBroken() ? plugin.getLanguageManager().getRawMessage("tower_status_broken") : plugin.getLanguageManager().getRawMessage("tower_status_ok");
                player.sendMessage(Component.text("- " + label, color).append(Component.text(status, color)));
            }
        }
    }

    /**
     * Like info, but it lists every carrier's transmitters on the site, grouped by carrier, using
     * the admin status texts.
     */
    private void handleAdminInfo(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.tower.admininfo")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_no_permission_admin"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_usage_admininfo"));
            return;
        }

        String siteId = args[1];
        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteById(siteId);

        if (siteOpt.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_not_found", "id", siteId));
            return;
        }

        AntennaSite site = siteOpt.get();
        Component header = Component.text("--- [ADMIN] Site #" + site.getId(), NamedTextColor.RED);
        if (site.getName() != null && !site.getName().isEmpty()) {
            header = header.append(Component.text(" (" + site.getName() + ")", NamedTextColor.GOLD));
        }
        player.sendMessage(header.append(Component.text(" ---", NamedTextColor.RED)));

        String ownerName = plugin.getLanguageManager().getRawMessage("tower_info_unknown_owner");
        Carrier ownerCarrier = plugin.getCarrierManager().getAllCarriers().stream()
                .filter(c -> c.getUuid().equals(site.getOwner()))
                .findFirst()
                .orElse(null);
        if (ownerCarrier != null) {
            ownerName = ownerCarrier.getName();
        } else {
            OfflinePlayer op = Bukkit.getOfflinePlayer(site.getOwner());
            if (op != null && op.getName() != null) {
                ownerName = op.getName();
            }
        }
        // Unlike info, the label and the owner name form one grey component here.
        player.sendMessage(Component.text(plugin.getLanguageManager().getRawMessage("tower_info_owner") + " " + ownerName, NamedTextColor.GRAY));

        // A site with no carrier entries gets a single no-transmitters line and stops.
        if (site.getCarrierTransmitters().isEmpty()) {
            player.sendMessage(Component.text(plugin.getLanguageManager().getRawMessage("tower_info_no_tx"), NamedTextColor.GRAY));
            return;
        }

        // Carrier groups are shown in the iteration order of the site's map.
        for (Map.Entry<UUID, List<Transmitter>> entry : site.getCarrierTransmitters().entrySet()) {
            UUID carrierUuid = entry.getKey();
            List<Transmitter> transmitters = new ArrayList<>(entry.getValue());

            // A carrier UUID that matches no known carrier is shown with the unknown-owner text.
            String carrierName = plugin.getLanguageManager().getRawMessage("tower_info_unknown_owner");
            Carrier c = plugin.getCarrierManager().getAllCarriers().stream()
                    .filter(car -> car.getUuid().equals(carrierUuid))
                    .findFirst()
                    .orElse(null);
            if (c != null) {
                carrierName = c.getName();
            }

            player.sendMessage(Component.text(plugin.getLanguageManager().getRawMessage("tower_info_admin_carrier").replace("{carrier}", carrierName), NamedTextColor.WHITE));
            // Each group is sorted slowest first, on a copy, the same way as in info.
            transmitters.sort((t1, t2) -> Double.compare(plugin.getTowerManager().getTowerSpeed(t1.getType()), plugin.getTowerManager().getTowerSpeed(t2.getType())));
            for (Transmitter t : transmitters) {
                String label = plugin.getTowerManager().getTowerLabel(t.getType());
                NamedTextColor color = t.isBroken() ? NamedTextColor.RED : NamedTextColor.GREEN;
                String status = t.isBroken() ? plugin.getLanguageManager().getRawMessage("tower_admin_status_broken") : plugin.getLanguageManager().getRawMessage("tower_admin_status_ok");
                // Lines are indented two spaces so they sit under their carrier's heading.
                player.sendMessage(Component.text("  - " + label + status, color));
            }
        }
    }

    /**
     * Prints one line per tower type, in the order the tower manager returns them, with the speed
     * written by String.valueOf, such as "2.5".
     */
    private void handleTypeList(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("tower_typelist_title"));
        for (String type : plugin.getTowerManager().getAllTowerTypes()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_typelist_item", Map.of(
                    "type", type,
                    "speed", String.valueOf(plugin.getTowerManager().getTowerSpeed(type))
            )));
        }
    }

    /**
     * Lists the caller's carrier's sites, each on one line with its id, its optional name, that
     * carrier's networks and its block coordinates.
     */
    private void handleList(Player player) {
        if (!player.hasPermission("tabernatelecom.tower.list")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_no_permission_list"));
            return;
        }

        Carrier carrier = plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId());
        if (carrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("gui_no_carrier"));
            return;
        }

        // A site qualifies if the carrier's UUID is its owner or if the carrier has a transmitter
        // entry on it; distinct removes elements that are equal.
        List<AntennaSite> sites = plugin.getTowerManager().getAllSites().stream()
                .filter(s -> s.getOwner().equals(carrier.getUuid()) || s.getCarrierTransmitters().containsKey(carrier.getUuid()))
                .distinct()
                .collect(Collectors.toList());

        if (sites.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_list_empty"));
            return;
        }

        // This header text is built inline rather than taken from the language file.
        player.sendMessage(Component.text("--- Sites de " + carrier.getName() + " ---", NamedTextColor.YELLOW));
        for (AntennaSite s : sites) {
            List<Transmitter> transmitters = s.getTransmitters(carrier.getUuid());
            
            TextComponent.Builder networksBuilder = Component.text();
            List<Transmitter> sortedTransmitters = transmitters.stream()
                    .sorted((t1, t2) -> Double.compare(plugin.getTowerManager().getTowerSpeed(t1.getType()), plugin.getTowerManager().getTowerSpeed(t2.getType())))
                    .collect(Collectors.toList());

            // On a site the carrier owns but has no transmitters on, the none text is shown with
            // every "- " removed to fit inline, so "- none" becomes "none".
            if (sortedTransmitters.isEmpty()) {
                networksBuilder.append(Component.text(plugin.getLanguageManager().getRawMessage("tower_info_none").replace("- ", ""), NamedTextColor.GRAY));
            } else {
                // Labels are joined by a white slash with none after the last one, so three
                // transmitters read A/B/C. Each label is red if broken and green if not.
                for (int i = 0; i < sortedTransmitters.size(); i++) {
                    Transmitter t = sortedTransmitters.get(i);
                    String label = plugin.getTowerManager().getTowerLabel(t.getType());
                    NamedTextColor color = t.isBroken() ? NamedTextColor.RED : NamedTextColor.GREEN;
                    
                    networksBuilder.append(Component.text(label, color));
                    if (i < sortedTransmitters.size() - 1) {
                        networksBuilder.append(Component.text("/", NamedTextColor.WHITE));
                    }
                }
            }

            // Uses the site's block coordinates, such as "120,64,-35"; the world name is not
            // shown.
            String locStr = s.getLocation().getBlockX() + "," + s.getLocation().getBlockY() + "," + s.getLocation().getBlockZ();
            
            Component siteIdComp = Component.text("Site #" + s.getId(), NamedTextColor.GRAY);
            if (s.getName() != null && !s.getName().isEmpty()) {
                siteIdComp = siteIdComp.append(Component.text(" (" + s.getName() + ")", NamedTextColor.YELLOW));
            }

            player.sendMessage(siteIdComp
                    .append(Component.text(" | ", NamedTextColor.WHITE))
                    .append(Component.text("Réseaux : ", NamedTextColor.YELLOW))
                    .append(networksBuilder.build())
                    .append(Component.text(" @ ", NamedTextColor.WHITE))
                    .append(Component.text(locStr, NamedTextColor.GRAY)));
        }
    }

    private void handleRename(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.tower.rename")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_no_permission_rename"));
            return;
        }

        if (args.length < 3) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_usage_rename"));
            return;
        }

        String siteId = args[1];
        // Everything after the site id becomes the name, joined by single spaces, so "rename 12
        // North Hill" names site 12 "North Hill".
        String newName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteById(siteId);
        if (siteOpt.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_not_found", "id", siteId));
            return;
        }

        AntennaSite site = siteOpt.get();
        
        Carrier carrier = plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId());
        // Renaming is allowed when the site owner UUID equals the player's UUID or the UUID of the
        // player's carrier, or when the player is an operator.
        if (!site.getOwner().equals(player.getUniqueId()) && (carrier == null || !site.getOwner().equals(carrier.getUuid())) && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_not_owner"));
            return;
        }

        // The name is changed in memory first, then saveSite stores the site with its new name.
        site.setName(newName);
        plugin.getTowerManager().saveSite(site);

        player.sendMessage(plugin.getLanguageManager().getMessage("tower_rename_success", Map.of("id", site.getId(), "name", newName)));
    }

    private void handleBreak(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.tower.break")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_no_permission_break"));
            return;
        }

        // Needs the site id, the carrier name and the tower type, in that order.
        if (args.length < 4) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_usage_break"));
            return;
        }

        String siteId = args[1];
        String carrierName = args[2];
        String type = args[3];

        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteById(siteId);
        if (siteOpt.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_not_found", "id", siteId));
            return;
        }

        AntennaSite site = siteOpt.get();
        Carrier carrier = plugin.getCarrierManager().getCarrier(carrierName);
        if (carrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_found", "carrier", carrierName));
            return;
        }

        // Takes the first of that carrier's transmitters on the site whose type matches
        // case-insensitively.
        List<Transmitter> transmitters = site.getTransmitters(carrier.getUuid());
        Optional<Transmitter> target = transmitters.stream()
                .filter(t -> t.getType().equalsIgnoreCase(type))
                .findFirst();

        if (target.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_tx_not_exists", Map.of("type", type, "carrier", carrier.getName(), "id", siteId)));
            return;
        }

        Transmitter transmitter = target.get();
        // A transmitter that is already broken is left as it is and nothing is saved.
        if (transmitter.isBroken()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("tower_already_broken"));
            return;
        }

        // The broken flag is set on the transmitter object, and the whole site is saved so the
        // change persists.
        transmitter.setBroken(true);
        plugin.getTowerManager().saveSite(site);

        player.sendMessage(plugin.getLanguageManager().getMessage("tower_break_success", Map.of("type", type, "id", siteId)));

        // Notifier le propriétaire
        Player ownerPlayer = Bukkit.getPlayer(carrier.getOwner());
        // Bukkit.getPlayer returns null when the owner is offline, so the alert reaches only an
        // owner who is online. It uses the site's own id, while the success message above repeats
        // the id as typed.
        if (ownerPlayer != null) {
            ownerPlayer.sendMessage(plugin.getLanguageManager().getMessage("tower_break_alert", Map.of("type", type, "id", site.getId())));
        }
    }
}
