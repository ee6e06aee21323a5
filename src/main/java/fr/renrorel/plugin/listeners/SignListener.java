/*
 * Links signs to antenna sites and opens the site GUI from them. onSignChange accepts a first line
 * equal to "[TowerTelecom]" in any case and resolves the site through findAssociatedSite. On
 * success it rewrites the sign to the exact header and "Site #<id>". onInteract later reads that
 * form back and opens TowerGUI for players who own a carrier.
 */
package fr.renrorel.plugin.listeners;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.gui.TowerGUI;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class SignListener implements Listener {
    private final TelecomPlugin plugin;
    private static final String SIGN_HEADER = "[TowerTelecom]";

    public SignListener(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        String line0 = getPlainText(event.line(0));
        if (!line0.equalsIgnoreCase(SIGN_HEADER))
            return;

        Player player = event.getPlayer();
        String line1 = getPlainText(event.line(1));

        // An empty second line selects automatic detection from the block the sign is fixed to.
        Optional<AntennaSite> siteOpt = findAssociatedSite(event.getBlock(), line1);

        // The permission check below runs only when a site was found; an ID that matches no site
        // gets the link error, without the permission message.
        if (siteOpt.isPresent()) {
            AntennaSite site = siteOpt.get();

            // Validation de permission si un ID est forcé
            if (!line1.isEmpty() && !player.hasPermission("telecom.admin")) {
                player.sendMessage(plugin.getLanguageManager().getMessage("sign_no_permission"));
                // Only the header is replaced by a red "[Erreur]" and the typed second line stays;
                // since the header no longer matches, onInteract ignores this sign.
                event.line(0, Component.text("[Erreur]", NamedTextColor.RED));
                return;
            }

            event.line(0, Component.text(SIGN_HEADER, NamedTextColor.GREEN));
            // This normalized "Site #<id>" text is what onInteract parses, and if the sign is
            // edited again, findAssociatedSite still accepts it because the prefix is stripped.
            event.line(1, Component.text("Site #" + site.getId()));

            player.sendMessage(plugin.getLanguageManager().getMessage("sign_linked",
                    "id", site.getId()));
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("sign_link_error"));
            event.line(0, Component.text("[Erreur]", NamedTextColor.RED));
        }
    }

    private Optional<AntennaSite> findAssociatedSite(Block signBlock, String line1Text) {
        if (!line1Text.isEmpty()) {
            // Priorité à l'ID si fourni
            String idRaw = line1Text.replace("Site #", "").trim();
            // For example, "Site #12" and "12" both become "12"; the lookup takes a string, so no
            // number parsing happens here.
            return plugin.getTowerManager().getSiteById(idRaw);
        }

        // Détection automatique basée sur la structure
        Block attachedBlock = signBlock;
        // A wall sign faces away from its support, so the opposite of its facing gives the block
        // behind it. A standing sign uses the block below, and any other block data leaves the
        // sign block itself as the lookup point.
        if (signBlock.getBlockData() instanceof WallSign signData) {
            attachedBlock = signBlock.getRelative(signData.getFacing().getOppositeFace());
        } else if (signBlock.getBlockData() instanceof Sign) {
            // Pour les panneaux au sol, le bloc en dessous est le support
            attachedBlock = signBlock.getRelative(BlockFace.DOWN);
        }

        return plugin.getTowerManager().getSiteAt(attachedBlock.getLocation());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        Block block = event.getClickedBlock();
        // Testing the material name is a quick filter before reading the block state; the
        // instanceof check next confirms that the state is a sign.
        if (block == null || !block.getType().name().contains("SIGN"))
            return;

        if (!(block.getState() instanceof org.bukkit.block.Sign sign))
            return;

        String line0 = getPlainText(sign.getSide(Side.FRONT).line(0));

        // The comparison is case-sensitive and reads the front side only, matching the exact text
        // onSignChange writes on success.
        if (line0.equals(SIGN_HEADER)) {
            // Cancelling stops the default right-click handling for every header sign, even when
            // its second line holds no site reference.
            event.setCancelled(true);

            String line1 = getPlainText(sign.getSide(Side.FRONT).line(1));
            if (line1.startsWith("Site #")) {
                // "Site #" is six characters long, so "Site #12" yields "12".
                String siteId = line1.substring(6);
                Player player = event.getPlayer();
                Carrier carrier = plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId());

                if (carrier != null) {
                    new TowerGUI(plugin).open(player, siteId);
                } else {
                    player.sendMessage(plugin.getLanguageManager().getMessage("sign_no_carrier"));
                }
            }
        }
    }

    private String getPlainText(Component component) {
        // A null component reads as empty text, so callers can compare results without null
        // checks.
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
