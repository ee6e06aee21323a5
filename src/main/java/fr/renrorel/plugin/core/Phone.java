/*
 * Tracks one player's phone state: the owner, the carrier the phone is on, whether a call is in
 * progress and who is in it, the last player who messaged it, and its ringtone and do-not-disturb
 * settings. setInCall keeps the call state consistent by emptying the participant list when a call
 * ends.
 */
package fr.renrorel.plugin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Phone {
    private final UUID owner;
    /**
     * Null until setCurrentCarrier is called, since the constructor does not assign it.
     */
    private Carrier currentCarrier; // The carrier this phone is currently on
    private boolean inCall;
    private List<UUID> activeCallParticipants; // People in current call
    private UUID lastMessageSender;
    private PhoneSettings settings;

    public Phone(UUID owner) {
        this.owner = owner;
        this.inCall = false;
        this.activeCallParticipants = new ArrayList<>();
        this.settings = new PhoneSettings();
    }

    public UUID getOwner() {
        return owner;
    }

    public Carrier getCurrentCarrier() {
        return currentCarrier;
    }

    public void setCurrentCarrier(Carrier currentCarrier) {
        this.currentCarrier = currentCarrier;
    }

    public boolean isInCall() {
        return inCall;
    }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
        // Ending a call clears the participants, so the next call starts with an empty list;
        // setting true keeps any participants already added.
        if (!inCall) {
            this.activeCallParticipants.clear();
        }
    }

    public List<UUID> getActiveCallParticipants() {
        return activeCallParticipants;
    }

    /**
     * Duplicates are ignored, so adding the same UUID twice leaves one entry.
     */
    public void addParticipant(UUID participant) {
        if (!activeCallParticipants.contains(participant)) {
            this.activeCallParticipants.add(participant);
        }
    }

    public void removeParticipant(UUID participant) {
        this.activeCallParticipants.remove(participant);
    }

    public UUID getLastMessageSender() {
        return lastMessageSender;
    }

    public void setLastMessageSender(UUID lastMessageSender) {
        this.lastMessageSender = lastMessageSender;
    }

    public PhoneSettings getSettings() {
        return settings;
    }

    public static class PhoneSettings {
        /**
         * The defaults are the ringtone "default" and do-not-disturb turned off.
         */
        private String ringtone = "default";
        private boolean doNotDisturb = false;

        public String getRingtone() {
            return ringtone;
        }

        public void setRingtone(String ringtone) {
            this.ringtone = ringtone;
        }

        public boolean isDoNotDisturb() {
            return doNotDisturb;
        }

        public void setDoNotDisturb(boolean doNotDisturb) {
            this.doNotDisturb = doNotDisturb;
        }
    }
}
