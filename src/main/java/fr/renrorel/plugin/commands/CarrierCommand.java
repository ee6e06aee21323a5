/*
 * Handles /carrier for players: the first argument selects create, info, list, subscribe or set,
 * or otherwise names an existing carrier whose settings and peer links are then edited. Carrier
 * edits go through handleCarrierAction, which checks the manage permission, resolves the carrier
 * from the first argument and requires the sender to own it or be an operator before dispatching
 * to handleSet or handlePeer. Settings, peer and subscriber changes are applied to the Carrier
 * object from the carrier manager and persisted by calling saveCarriers. The tab completer mirrors
 * the same argument positions and filters its suggestions by the typed prefix.
 */
package fr.renrorel.plugin.commands;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.Carrier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gère la commande /carrier et ses sous-commandes.
 */
public class CarrierCommand implements CommandExecutor, TabCompleter {

    private final TelecomPlugin plugin;

    public CarrierCommand(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The pattern variable binds player; any other sender gets a message and true, so Bukkit
        // does not print the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("players_only"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercased so subcommands match in any case; the carrier lookup in the default branch
        // still uses the raw args[0].
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create" -> handleCreate(player, args);
            case "info" -> handleInfo(player, args);
            case "list" -> handleList(player);
            case "subscribe" -> handleSubscribe(player, args);
            case "set" -> { // Cas où on tape /carrier set ... directement : l'opérateur du joueur
                // Rewrites /carrier set X Y as /carrier <own carrier> set X Y so
                // handleCarrierAction sees its usual layout; for example the owner of Alpha typing
                // set color #FF0000 yields [Alpha, set, color, #FF0000]. If the sender owns no
                // carrier, the word set itself is prepended and the lookup of a carrier by that
                // name decides the outcome.
                Carrier own = plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId());
                List<String> full = new ArrayList<>(Arrays.asList(args));
                full.add(0, own != null ? own.getName() : subCommand);
                handleCarrierAction(player, full.toArray(new String[0]));
            }
            default -> {
                // Si la commande est le nom d'un opérateur (ex: /carrier NomOpérateur set ...)
                if (plugin.getCarrierManager().getCarrier(args[0]) != null) {
                    // The whole args array is passed, with args[0] as the carrier name; a carrier
                    // named like a subcommand, such as list, is never reached here because the
                    // matching case wins first.
                    handleCarrierAction(player, args);
                } else {
                    sendHelp(player);
                }
            }
        }
        // Always true, so Bukkit never falls back to the descriptor's usage message.
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // 1. Sous-commandes ET Noms d'opérateurs suggérés ici !
            completions.addAll(Arrays.asList("create", "info", "list", "subscribe"));
            // Carrier names are offered alongside subcommands because a bare carrier name is also
            // a valid first argument.
            completions.addAll(plugin.getCarrierManager().getAllCarriers().stream().map(Carrier::getName).toList());

        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Si la premiere commande est "subscribe" ou "info", args[1] doit être un nom d'opérateur existant
            if (sub.equals("subscribe") || sub.equals("info")) {
                completions.addAll(plugin.getCarrierManager().getAllCarriers().stream().map(Carrier::getName).toList());
            }
            // Si la premiere commande est un nom d'opérateur (args[0] existe).
            // On suggère "set" et "peer".
            else if (plugin.getCarrierManager().getCarrier(args[0]) != null) {
                // Reached only when args[0] is neither subscribe nor info and resolves to an
                // existing carrier.
                completions.addAll(Arrays.asList("set", "peer"));
            }

        } else if (args.length == 3) {
            String carrierName = args[0];
            String action = args[1].toLowerCase();

            // On vérifie que l'opérateur existe bien avant de suggérer des actions
            if (plugin.getCarrierManager().getCarrier(carrierName) != null) {
                if (action.equals("set")) {
                    // Suggested in camel case; handleSet lowercases the option, so either case is
                    // accepted.
                    completions.addAll(Arrays.asList("name", "owner", "textPrice", "minutePrice", "subscriptionPrice", "color"));
                } else if (action.equals("peer")) {
                    completions.addAll(Arrays.asList("add", "remove"));
                }
            }

        } else if (args.length == 4) {
            String carrierName = args[0];
            String action = args[1].toLowerCase();
            String peerAction = args[2].toLowerCase();

            if (plugin.getCarrierManager().getCarrier(carrierName) != null && action.equals("peer")) {
                if (peerAction.equals("add") || peerAction.equals("remove")) {
                    // Leaves out the carrier itself, ignoring case, since handlePeer refuses to
                    // peer a carrier with itself.
                    completions.addAll(plugin.getCarrierManager().getAllCarriers().stream()
                            .map(Carrier::getName)
                            .filter(name -> !name.equalsIgnoreCase(carrierName))
                            .toList());
                }
            }
        }

        // Bukkit passes at least one argument, an empty string while the word is blank, so the
        // last index is in range. Matching ignores case: typing "su" keeps subscribe and any
        // carrier whose name starts with su.
        String currentInput = args[args.length - 1].toLowerCase();
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(currentInput))
                .collect(Collectors.toList());
    }

    private void sendHelp(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_help_title"));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_help_create"));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_help_subscribe"));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_help_list"));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_help_set"));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_help_peer"));
    }

    /**
     * Checks run in order (permission, name given, name free, sender owns no carrier, payment),
     * and a failure at any step returns before money is taken or the carrier is created.
     */
    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.carrier.create")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_usage_create"));
            return;
        }
        String name = args[1];

        // Vérifications...
        if (plugin.getCarrierManager().getCarrier(name) != null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_already_exists"));
            return;
        }
        if (plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId()) != null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_has_already"));
            return;
        }

        // --- LOGIQUE DE PAIEMENT ---
        boolean economyEnabled = plugin.getConfigManager().getConfig().getBoolean("economy.carrier-creation.enabled", false);
        double price = plugin.getConfigManager().getConfig().getDouble("economy.carrier-creation.price", 0.0);

        if (economyEnabled && price > 0) {
            // 1. Vérification de Vault
            if (TelecomPlugin.getEconomy() == null) {
                // When payment is required but no economy is available, creation is blocked rather
                // than granted for free.
                player.sendMessage(plugin.getLanguageManager().getMessage("carrier_no_vault_admin"));
                return;
            }

            // 2. Vérification du solde
            if (!TelecomPlugin.getEconomy().has(player, price)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("carrier_insufficient_funds_creation",
                        "price", TelecomPlugin.getEconomy().format(price)));
                return;
            }

            // 3. Débit du joueur (Utilisation de withdrawPlayer)
            EconomyResponse r = TelecomPlugin.getEconomy().withdrawPlayer(player, price);
            // The withdrawal result is checked separately from has; on failure the provider's
            // error text is shown and no carrier is created.
            if (!r.transactionSuccess()) {
                player.sendMessage(plugin.getLanguageManager().getMessage("carrier_transaction_failed", "error", r.errorMessage));
                return;
            }

            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_price_paid", "price", TelecomPlugin.getEconomy().format(price)));
        }
        // --- FIN PAIEMENT ---

        plugin.getCarrierManager().createCarrier(player.getUniqueId(), name);
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_created", "carrier", name));
    }

    /**
     * Expects args[0] as the carrier name, args[1] as the action and the rest as its arguments;
     * with only the name it shows info before the ownership check is reached.
     */
    private void handleCarrierAction(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.carrier.manage")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }

        String carrierName = args[0];
        Carrier carrier = plugin.getCarrierManager().getCarrier(carrierName);
        if (carrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_found", "carrier", carrierName));
            return;
        }

        if (args.length < 2) {
            // Viewing info this way needs only the manage permission, not ownership.
            sendCarrierInfo(player, carrier);
            return;
        }

        String action = args[1].toLowerCase();
        // Vérification que le joueur est soit le propriétaire, soit un administrateur
        if (!carrier.getOwner().equals(player.getUniqueId()) && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_owner"));
            return;
        }

        if (action.equals("set")) {
            handleSet(player, carrier, args);
        } else if (action.equals("peer")) {
            handlePeer(player, carrier, args);
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_unknown_action", "action", action));
        }
    }

    /**
     * Expects [carrier, set, option, value] and reads only args[3] as the value, so a name typed
     * with spaces keeps only its first word.
     */
    private void handleSet(Player player, Carrier carrier, String[] args) {
        if (args.length < 4) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_usage_set"));
            return;
        }
        String option = args[2];
        String value = args[3];
        try {
            switch (option.toLowerCase()) {
                case "name" -> {
                    // The check also matches this carrier itself, so renaming a carrier to its
                    // current name is reported as a name already in use.
                    if (plugin.getCarrierManager().getCarrier(value) != null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_name_used"));
                        return;
                    }
                    carrier.setName(value);
                    player.sendMessage(plugin.getLanguageManager().getMessage("carrier_name_changed", "name", value));
                }
                case "owner" -> {
                    // Bukkit.getPlayer finds only online players, so the new owner must be online.
                    Player newOwner = Bukkit.getPlayer(value);
                    if (newOwner == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_player_not_found"));
                        return;
                    }
                    // Keeps the one-carrier-per-owner rule that handleCreate also checks.
                    if (plugin.getCarrierManager().getCarrierByOwner(newOwner.getUniqueId()) != null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_owner_has_already"));
                        return;
                    }
                    carrier.setOwner(newOwner.getUniqueId());
                    player.sendMessage(plugin.getLanguageManager().getMessage("carrier_owner_changed", "player", newOwner.getName()));
                }
                case "textprice" -> {
                    // Double.parseDouble throws NumberFormatException on input such as 2,5, caught
                    // below so nothing is saved; 2.5 is accepted.
                    carrier.getCarrierSettings().setTextPrice(Double.parseDouble(value));
                    player.sendMessage(plugin.getLanguageManager().getMessage("carrier_text_price_set", "price", value));
                }
                case "minuteprice" -> {
                    carrier.getCarrierSettings().setMinutePrice(Double.parseDouble(value));
                    player.sendMessage(plugin.getLanguageManager().getMessage("carrier_call_price_set", "price", value));
                }
                case "subscriptionprice" -> {
                    carrier.getCarrierSettings().setSubscriptionPrice(Double.parseDouble(value));
                    player.sendMessage(plugin.getLanguageManager().getMessage("carrier_sub_price_set", "price", value));
                }
                case "color" -> {
                    // Requires # followed by exactly 3 or 6 hex digits: #F0A and #FF00AA pass,
                    // #FF00A fails.
                    if (!value.matches("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_invalid_color"));
                        return;
                    }
                    carrier.getCarrierSettings().setColor(value);
                    player.sendMessage(plugin.getLanguageManager().getMessage("carrier_color_set"));
                }
                default -> {
                    player.sendMessage(plugin.getLanguageManager().getMessage("carrier_unknown_option"));
                }
            }
            // Runs after each case that completes normally; the early returns inside the cases
            // skip it, and a parse failure jumps to the catch first.
            plugin.getCarrierManager().saveCarriers();
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_invalid_number"));
        }
    }

    /**
     * Expects [carrier, peer, add|remove, peerName]; the peer must exist and differ from the
     * carrier being edited.
     */
    private void handlePeer(Player player, Carrier carrier, String[] args) {
        if (args.length < 4) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_usage_peer"));
            return;
        }
        String sub = args[2].toLowerCase();
        String peerName = args[3];
        Carrier peerCarrier = plugin.getCarrierManager().getCarrier(peerName);
        if (peerCarrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_target_not_found"));
            return;
        }
        if (peerCarrier.equals(carrier)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_peer_self"));
            return;
        }

        if (sub.equals("add")) {
            // Peers are held as carrier UUIDs; adding one already present is refused without
            // saving.
            if (carrier.getPeers().contains(peerCarrier.getUuid())) {
                player.sendMessage(plugin.getLanguageManager().getMessage("carrier_peer_exists"));
                return;
            }
            carrier.addPeer(peerCarrier.getUuid());
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_peer_added", "carrier", peerName));
        } else if (sub.equals("remove")) {
            // Removal does not check membership first, and the removed message is sent either way.
            carrier.removePeer(peerCarrier.getUuid());
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_peer_removed", "carrier", peerName));
        }
        plugin.getCarrierManager().saveCarriers();
    }

    private void handleInfo(Player player, String[] args) {
        // Vérification de la permission
        if (!player.hasPermission("tabernatelecom.carrier.info")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }

        Carrier c;
        // Without a name, info falls back to the sender's own carrier; the usage message appears
        // only when the sender owns none.
        if (args.length < 2) {
            c = plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId());
            if (c == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("carrier_usage_info"));
                return;
            }
        } else {
            c = plugin.getCarrierManager().getCarrier(args[1]);
            if (c == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_found", "carrier", args[1]));
                return;
            }
        }
        sendCarrierInfo(player, c);
    }

    private void sendCarrierInfo(Player player, Carrier c) {
        // getName can return null for a player unknown to this server, so the translated unknown
        // label is used instead.
        String ownerName = Bukkit.getOfflinePlayer(c.getOwner()).getName();
        // On envoie chaque section via les messages du LanguageManager
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_title", "carrier", c.getName()));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_director", "director", ownerName != null ? ownerName : plugin.getLanguageManager().getRawMessage("carrier_info_unknown")));
        // Counts are the sizes of the carrier's subscriber and peer collections, converted to
        // strings for the placeholders.
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_subscribers", "count", String.valueOf(c.getSubscribers().size())));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_peers", "count", String.valueOf(c.getPeers().size())));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_prices"));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_price_sms", "price", String.valueOf(c.getCarrierSettings().getTextPrice())));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_price_call", "price", String.valueOf(c.getCarrierSettings().getMinutePrice())));
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_price_sub", "price", String.valueOf(c.getCarrierSettings().getSubscriptionPrice())));
    }

    private void handleList(Player player) {
        if (!player.hasPermission("tabernatelecom.carrier.list")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_list_title"));
        plugin.getCarrierManager().getAllCarriers().forEach(c -> {
            // The same null fallback as in sendCarrierInfo, applied to each carrier in turn.
            String dir = Bukkit.getOfflinePlayer(c.getOwner()).getName();
            if (dir == null) {
                dir = plugin.getLanguageManager().getRawMessage("carrier_info_unknown");
            }

            // Pour les messages complexes, on construit la Map avant d'appeler getMessage
            Map<String, String> map = new HashMap<>();
            map.put("carrier", c.getName());
            map.put("director", dir);

            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_list_item", map));
        });
    }

    private void handleSubscribe(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.carrier.subscribe")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_usage_subscribe"));
            return;
        }

        Carrier c = plugin.getCarrierManager().getCarrier(args[1]);
        if (c == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_found", "carrier", args[1]));
            return;
        }

        // A repeat subscription to the same carrier is refused; no payment is taken anywhere in
        // this method.
        if (c.isSubscribed(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_already_sub"));
            return;
        }

        c.addSubscriber(player.getUniqueId());
        // Saved straight away so the new subscriber is persisted before the confirmation is sent.
        plugin.getCarrierManager().saveCarriers();
        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_subscribed", "carrier", c.getName()));
    }
}
