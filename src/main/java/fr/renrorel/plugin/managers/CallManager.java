/*
 * Routes player-to-player calls. A request is checked and parked in a pending map keyed by the
 * receiver. Accepting it either opens a one-to-one call or, when the caller is already talking,
 * links the new player into that call as a conference. Each player's state lives in a Phone,
 * created on first lookup, that holds an in-call flag and a list of the other players on the line.
 * Hanging up walks that list, detaches the leaver from every online partner, and frees any partner
 * left with nobody.
 */
package fr.renrorel.plugin.managers;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.Phone;
import fr.renrorel.plugin.utils.SignalCalculator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CallManager {

    /**
     * One Phone per player UUID, created lazily by getPhone, so every method here shares the same
     * object for a given player.
     */
    private final Map<UUID, Phone> phones = new HashMap<>();
    /**
     * Keyed by receiver, so a receiver holds at most one pending call, and a second request to the
     * same player overwrites the first caller.
     */
    private final Map<UUID, UUID> pendingCalls = new ConcurrentHashMap<>(); // receiver -> caller
    private final TelecomPlugin plugin;

    public CallManager(TelecomPlugin plugin, TowerManager towerManager) {
        this.plugin = plugin;
    }

    public Phone getPhone(UUID playerUUID) {
        // Builds the phone from the UUID on first lookup, so this never returns null.
        return phones.computeIfAbsent(playerUUID, Phone::new);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: busy line, do-not-disturb, the
     * caller's own signal, then the receiver's signal, where a signal of 0 means no coverage. Only
     * the caller is told why a check failed. Returns true only once the request is stored and both
     * sides are told.
     */
    public boolean requestCall(Player caller, Player receiver) {
        Phone receiverPhone = getPhone(receiver.getUniqueId());

        if (receiverPhone.isInCall()) {
            caller.sendMessage(plugin.getLanguageManager().getMessage("call_line_busy"));
            return false;
        }

        if (receiverPhone.getSettings().isDoNotDisturb()) {
            caller.sendMessage(plugin.getLanguageManager().getMessage("call_dnd"));
            return false;
        }

        int callerSignal = SignalCalculator.calculateSignal(caller, plugin);
        if (callerSignal == 0) {
            caller.sendMessage(plugin.getLanguageManager().getMessage("phone_no_signal"));
            return false;
        }

        int receiverSignal = SignalCalculator.calculateSignal(receiver, plugin);
        if (receiverSignal == 0) {
            caller.sendMessage(plugin.getLanguageManager().getMessage("call_target_no_signal", "target", receiver.getName()));
            return false;
        }

        pendingCalls.put(receiver.getUniqueId(), caller.getUniqueId());
        caller.sendMessage(plugin.getLanguageManager().getMessage("call_calling", "target", receiver.getName()));
        receiver.sendMessage(plugin.getLanguageManager().getMessage("phone_receiving_call", "caller", caller.getName()));
        return true;
    }

    public boolean acceptCall(Player receiver) {
        // Removing the entry up front consumes the request even when the caller turns out to be
        // offline, so a failed accept leaves nothing pending to retry.
        UUID callerUUID = pendingCalls.remove(receiver.getUniqueId());

        if (callerUUID == null) {
            receiver.sendMessage(plugin.getLanguageManager().getMessage("call_no_pending"));
            return false;
        }

        Player caller = Bukkit.getPlayer(callerUUID);
        if (caller == null || !caller.isOnline()) {
            receiver.sendMessage(plugin.getLanguageManager().getMessage("call_caller_offline"));
            return false;
        }

        Phone callerPhone = getPhone(callerUUID);
        // Only the caller's state decides between a fresh call and a conference; the receiver's
        // own call state is not checked here.
        if (callerPhone.isInCall()) {
            // Ajout à une conférence existante
            startConference(caller, receiver);
        } else {
            // Début d'un appel 1-à-1
            startCall(caller, receiver);
        }
        return true;
    }

    /**
     * Marks both phones busy and lists each player on the other's phone.
     */
    private void startCall(Player caller, Player receiver) {
        Phone callerPhone = getPhone(caller.getUniqueId());
        Phone receiverPhone = getPhone(receiver.getUniqueId());

        callerPhone.setInCall(true);
        callerPhone.addParticipant(receiver.getUniqueId());
        receiverPhone.setInCall(true);
        receiverPhone.addParticipant(caller.getUniqueId());

        caller.sendMessage(plugin.getLanguageManager().getMessage("phone_call_started", "target", receiver.getName()));
        receiver.sendMessage(plugin.getLanguageManager().getMessage("call_accepted", "target", caller.getName()));
    }

    /**
     * The inviter's list holds the others but not the inviter, so the loops cover existing members
     * and the two direct links to the inviter are added afterwards. Example: A talks to B and C
     * accepts A's call; B gains C, C gains B, then A gains C and C gains A, giving A {B, C}, B {A,
     * C}, C {B, A}.
     */
    private void startConference(Player inviter, Player joiner) {
        Phone inviterPhone = getPhone(inviter.getUniqueId());
        Phone joinerPhone = getPhone(joiner.getUniqueId());

        // Informer tous les participants actuels et les lier au nouveau participant
        for (UUID uuid : inviterPhone.getActiveCallParticipants()) {
            // Offline members get no message, but their phones are still linked to the joiner
            // below.
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.sendMessage(plugin.getLanguageManager().getMessage("call_join", "player", joiner.getName()));

            Phone pPhone = getPhone(uuid);
            pPhone.addParticipant(joiner.getUniqueId());
        }

        // Ajouter tous les participants actuels à la liste du nouveau
        for (UUID uuid : inviterPhone.getActiveCallParticipants()) {
            joinerPhone.addParticipant(uuid);
        }
        inviterPhone.addParticipant(joiner.getUniqueId());
        joinerPhone.addParticipant(inviter.getUniqueId());
        joinerPhone.setInCall(true);

        inviter.sendMessage(plugin.getLanguageManager().getMessage("call_add", "player", joiner.getName()));
        joiner.sendMessage(plugin.getLanguageManager().getMessage("call_you_joined", "target", inviter.getName()));
    }

    /**
     * Only the leaver's partners are detached from the leaver. A partner still linked to others in
     * a conference stays in the call, and partners who are offline are skipped entirely.
     */
    public void endCall(Player player) {
        Phone phone = getPhone(player.getUniqueId());
        if (!phone.isInCall()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("call_not_in_call"));
            return;
        }

        List<UUID> participants = phone.getActiveCallParticipants();
        for (UUID partnerUUID : participants) {
            Player partner = Bukkit.getPlayer(partnerUUID);
            if (partner != null) {
                partner.sendMessage(plugin.getLanguageManager().getMessage("call_partner_hung_up", "target", player.getName()));
                Phone partnerPhone = getPhone(partnerUUID);
                partnerPhone.removeParticipant(player.getUniqueId());

                // Si le partenaire n'est plus dans aucun appel, on le met en 'disponible'
                if (partnerPhone.getActiveCallParticipants().isEmpty()) {
                    partnerPhone.setInCall(false);
                    partner.sendMessage(plugin.getLanguageManager().getMessage("call_ended"));
                }
            }
        }

        phone.setInCall(false);
        player.sendMessage(plugin.getLanguageManager().getMessage("call_ended"));
        // Also drops any call that was waiting for this player to accept.
        pendingCalls.remove(player.getUniqueId());
    }
}
