/*
 * Handles the player phone command: it checks that the sender is a player, sends the first
 * argument to a handler for the matching subcommand, and offers tab completion for those
 * subcommands. Each handler checks its own permission node first and reports problems through keys
 * from the language manager. Signal strength from SignalCalculator drives the info screen and the
 * message delay, and tower speed from the tower manager scales that delay. Carriers hold the
 * subscriptions, while call state, last-message senders and settings live on the Phone objects
 * returned by the call manager.
 */
package fr.renrorel.plugin.commands;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Phone;
import fr.renrorel.plugin.core.Transmitter;
import fr.renrorel.plugin.utils.SignalCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as both the executor and the tab completer of the command, sharing the plugin reference for
 * all manager lookups.
 */
public class PhoneCommand implements CommandExecutor, TabCompleter {
    private final TelecomPlugin plugin;

    public PhoneCommand(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's own usage line; unknown
     * subcommands get the phone_usage_main message instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command-block senders are rejected here, which lets every handler below
        // assume a Player with a UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("players_only"));
            return true;
        }

        if (args.length == 0) {
            handleInfo(player);
            return true;
        }

        // The subcommand is lowercased, so "SMS" and "sms" both reach the message handler; only
        // args[0] is normalised, and later arguments keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "subscribe":
                handleSubscribe(player, args);
                break;
            case "unsubscribe":
                handleUnsubscribe(player);
                break;
            case "message":
            case "sms":
                handleMessage(player, args);
                break;
            case "reply":
                handleReply(player, args);
                break;
            case "call":
                handleCall(player, args);
                break;
            case "answer":
                handleAnswer(player);
                break;
            case "end":
                handleEnd(player);
                break;
            case "info":
                handleInfo(player);
                break;
            case "set":
                handleSet(player, args);
                break;
            default:
                player.sendMessage(plugin.getLanguageManager().getMessage("phone_usage_main"));
                break;
        }

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // The first word always gets the full list of subcommands, whatever has been typed so far.
        if (args.length == 1) {
            return Arrays.asList("subscribe", "unsubscribe", "message", "reply", "call", "answer", "end", "info", "set");
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("subscribe")) {
                return plugin.getCarrierManager().getAllCarriers().stream()
                        .map(Carrier::getName)
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("call") || args[0].equalsIgnoreCase("message")) {
                // Returning null makes Bukkit fall back to its default completion of online player
                // names for the target argument.
                return null;
            } else if (args[0].equalsIgnoreCase("set")) {
                return Arrays.asList("ringtone", "dnd");
            }
        }
        // An empty list, rather than null, stops player-name suggestions for every other position.
        return new ArrayList<>();
    }

    private void handleInfo(Player player) {
        if (!player.hasPermission("tabernatelecom.phone.info")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }


        // The fractional strength is turned into a 0–5 bar count by truncation; for example 0.73 *
        // 5 = 3.65 gives 3 bars, and the clamps keep values outside 0..1 inside the range.
        SignalCalculator.SignalResult result = SignalCalculator.calculateBestSignal(player, plugin);
        double strength = result.strength;
        
        int signal = (int) (strength * 5);
        if (signal < 0) signal = 0;
        if (signal > 5) signal = 5;
        Phone phone = plugin.getCallManager().getPhone(player.getUniqueId());

        // The network name and type stay at their defaults unless a transmitter was found with
        // positive strength and its carrier id resolves to a known carrier.
        String networkName = "Aucun Service";
        String signalType = "";
        if (result.transmitter != null && strength > 0) {
            signalType = result.transmitter.getType();
            Carrier owner = plugin.getCarrierManager().getCarrier(result.carrierId);
            if (owner != null) {
                networkName = owner.getName();
            }
        }

        // Bars are red for 0–1, yellow for 2–3 and green for 4–5; with signal 3 the string has
        // three yellow squares followed by two dark-grey ones.
        String color = signal <= 1 ? "§c" : signal <= 3 ? "§e" : "§a";
        StringBuilder bars = new StringBuilder("§f[");
        for (int i = 1; i <= 5; i++) {
            bars.append(i <= signal ? color + "■" : "§8■");
        }
        bars.append("§f]");

        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_title"));
        if (signal == 0) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_network_no_signal", "bars", bars.toString()));
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_network_signal", Map.of(
                    "type", signalType,
                    "bars", bars.toString(),
                    "signal", String.valueOf(signal)
            )));
        }
        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_connected_to", "carrier", networkName));

        String speedStr;
        // Latency is shown only when there is signal; it is the tower type's base speed scaled by
        // 2 - strength, so full strength gives the base value, and a base of 2.0 at strength 0.6
        // gives 2.0 * 1.4 = 2.8.
        if (signal == 0) {
            speedStr = plugin.getLanguageManager().getRawMessage("phone_info_ping_na");
        } else {

            double baseSpeedSeconds = plugin.getTowerManager().getTowerSpeed(signalType);
            double actualSpeed = baseSpeedSeconds * (2.0 - strength);
            // The raw phone_info_ping text is used as a String.format pattern, so it must contain
            // a placeholder that accepts a double.
            speedStr = String.format(plugin.getLanguageManager().getRawMessage("phone_info_ping"), actualSpeed);
        }
        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_latency", "ping", speedStr));

        // Only the first carrier that lists this player as a subscriber is shown, along with its
        // text and per-minute prices; if none match, the no-plan line is sent.
        plugin.getCarrierManager().getAllCarriers().stream()
                .filter(c -> c.isSubscribed(player.getUniqueId()))
                .findFirst()
                .ifPresentOrElse(
                    c -> {
                        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_plan_current", "carrier", c.getName()));
                        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_pricing"));
                        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_price_sms", "price", String.valueOf(c.getCarrierSettings().getTextPrice())));
                        player.sendMessage(plugin.getLanguageManager().getMessage("carrier_info_price_call", "price", String.valueOf(c.getCarrierSettings().getMinutePrice())));
                    },
                    () -> player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_plan_none"))
                );

        player.sendMessage("");

        // The participant count comes from the phone's active call list and is shown only while a
        // call is in progress.
        if (phone.isInCall()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_call_active"));
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_call_participants", "count", String.valueOf(phone.getActiveCallParticipants().size())));
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_line_free"));
        }

        player.sendMessage("");

        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_settings"));
        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_ringtone", "ringtone", phone.getSettings().getRingtone()));
        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_dnd", "status", phone.getSettings().isDoNotDisturb() ? plugin.getLanguageManager().getRawMessage("phone_dnd_enabled") : plugin.getLanguageManager().getRawMessage("phone_dnd_disabled")));

        player.sendMessage(plugin.getLanguageManager().getMessage("phone_info_footer"));
    }

    private void handleSubscribe(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.phone.subscribe")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_usage_subscribe"));
            return;
        }

        // The carrier is looked up by the name the player typed, and the same string is echoed
        // back if it is not found.
        Carrier c = plugin.getCarrierManager().getCarrier(args[1]);
        if (c == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("carrier_not_found", "carrier", args[1]));
            return;
        }

        // Only this carrier's own subscriber list is checked before adding, so a repeat
        // subscription to the same carrier is refused.
        if (c.isSubscribed(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_already_sub"));
            return;
        }

        // The subscriber is added before the carriers are saved, so the saved data includes the
        // new subscription.
        c.addSubscriber(player.getUniqueId());
        plugin.getCarrierManager().saveCarriers();
        player.sendMessage(plugin.getLanguageManager().getMessage("phone_subscribed", "carrier", c.getName()));
    }

    private void handleUnsubscribe(Player player) {
        // Unsubscribing uses the subscribe permission node.
        if (!player.hasPermission("tabernatelecom.phone.subscribe")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }

        // The player is removed from every carrier that lists them, with one confirmation per
        // carrier; if none match, nothing is sent, but the carriers are still saved.
        plugin.getCarrierManager().getAllCarriers().forEach(c -> {
            if (c.isSubscribed(player.getUniqueId())) {
                c.removeSubscriber(player.getUniqueId());
                player.sendMessage(plugin.getLanguageManager().getMessage("phone_unsubscribed", "carrier", c.getName()));
            }
        });
        plugin.getCarrierManager().saveCarriers();
    }

    private void handleMessage(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.phone.message")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }
        // At least a target and one word are needed; for example "/phone sms Bob hi there" sends
        // "hi there", joined from args[2] onward with single spaces.
        if (args.length < 3) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_usage_message"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_player_not_found"));
            return;
        }
        String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sendMessage(player, target, message);
    }

    private void handleReply(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.phone.message")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_usage_reply"));
            return;
        }

        Phone phone = plugin.getCallManager().getPhone(player.getUniqueId());
        // The last sender is set by sendMessage on both sides of an exchange, so it is null until
        // this player has sent or received a message.
        UUID lastSender = phone.getLastMessageSender();

        if (lastSender == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_no_recent_message"));
            return;
        }

        Player target = Bukkit.getPlayer(lastSender);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_target_offline"));
            return;
        }

        // The reply text starts at args[1], because the recipient comes from the phone rather than
        // from the command.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        sendMessage(player, target, message);
    }

    /**
     * The sender, then the recipient, must have a non-zero signal; the delay depends only on the
     * sender's best transmitter and strength, and stays 0 when no transmitter is found.
     */
    private void sendMessage(Player sender, Player target, String content) {
        int senderSignal = SignalCalculator.calculateSignal(sender, plugin);
        if (senderSignal == 0) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("phone_no_signal"));
            return;
        }

        int targetSignal = SignalCalculator.calculateSignal(target, plugin);
        if (targetSignal == 0) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("phone_target_no_signal"));
            return;
        }

        double delaySeconds = 0;
        Transmitter best = SignalCalculator.getBestTransmitter(sender, plugin);

        if (best != null) {
            double strength = SignalCalculator.calculateBestSignal(sender, plugin).strength;
            double baseSpeed = plugin.getTowerManager().getTowerSpeed(best.getType());
            delaySeconds = baseSpeed * (2.0 - strength);
        }

        sender.sendMessage(plugin.getLanguageManager().getMessage("phone_sending_message", "delay", String.format("%.1f", delaySeconds)));

        // Seconds are converted to server ticks at 20 per second and truncated; a 2.8 s delay
        // becomes 56 ticks.
        long delayTicks = (long) (delaySeconds * 20);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The state is checked again when the task runs: if the sender has left, nothing is
            // delivered and no reply target is recorded, but if only the target has left, the
            // sender still gets the sent confirmation.
            if (!sender.isOnline()) return;
            if (target.isOnline()) {
                target.sendMessage(plugin.getLanguageManager().getMessage("phone_sms_receive", Map.of(
                        "sender", sender.getName(),
                        "message", content
                )));
            }
            sender.sendMessage(plugin.getLanguageManager().getMessage("phone_sms_send", Map.of(
                    "target", target.getName(),
                    "message", content
            )));

            Phone senderPhone = plugin.getCallManager().getPhone(sender.getUniqueId());
            Phone targetPhone = plugin.getCallManager().getPhone(target.getUniqueId());

            // Each phone records the other player, so either side can use reply to continue the
            // exchange.
            senderPhone.setLastMessageSender(target.getUniqueId());
            targetPhone.setLastMessageSender(sender.getUniqueId());

        }, delayTicks);
    }

    private void handleCall(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.phone.call")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_usage_call"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_player_not_found"));
            return;
        }
        // Calling yourself is refused here, before the request reaches the call manager.
        if (target.equals(player)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_call_self"));
            return;
        }
        plugin.getCallManager().requestCall(player, target);
    }

    /**
     * Answering and ending take no arguments, and the call manager decides what to do based on the
     * player's current call state.
     */
    private void handleAnswer(Player player) {
        if (!player.hasPermission("tabernatelecom.phone.call")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }
        plugin.getCallManager().acceptCall(player);
    }

    private void handleEnd(Player player) {
        if (!player.hasPermission("tabernatelecom.phone.call")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }
        plugin.getCallManager().endCall(player);
    }

    private void handleSet(Player player, String[] args) {
        if (!player.hasPermission("tabernatelecom.phone.set")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return;
        }

        if (args.length < 3) {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_usage_set"));
            return;
        }

        // Only the option name is lowercased; the value is stored as typed, so a ringtone name
        // keeps its case.
        String option = args[1].toLowerCase();
        String value = args[2];
        Phone phone = plugin.getCallManager().getPhone(player.getUniqueId());

        if (option.equals("ringtone")) {
            phone.getSettings().setRingtone(value);
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_set_ringtone", "ringtone", value));
        } else if (option.equals("dnd")) {
            // Boolean.parseBoolean returns true only for "true" in any case, so any other value,
            // such as "yes" or "on", turns do-not-disturb off.
            boolean dnd = Boolean.parseBoolean(value);
            phone.getSettings().setDoNotDisturb(dnd);
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_set_dnd", "status", dnd ? plugin.getLanguageManager().getRawMessage("phone_dnd_enabled") : plugin.getLanguageManager().getRawMessage("phone_dnd_disabled")));
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("phone_set_unknown"));
        }
    }
}
