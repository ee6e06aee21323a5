/*
 * Plugin entry point: onEnable builds the managers in a fixed order, then wires commands, event
 * listeners and optional integrations, each of which receives this instance and reaches the
 * managers through its getters. The language manager is created right after the configuration
 * manager because every later log line reads its messages from it. The call manager takes the
 * tower manager in its constructor, so towers must be built first. A static instance and a static
 * economy handle let other code reach them without a plugin reference; both are null until
 * onEnable runs, and the economy stays null when no Vault provider is registered.
 */
package fr.renrorel.plugin;

import fr.renrorel.plugin.commands.CarrierCommand;
import fr.renrorel.plugin.commands.PhoneCommand;
import fr.renrorel.plugin.commands.ReloadCommand;
import fr.renrorel.plugin.commands.TowerCommand;
import fr.renrorel.plugin.config.ConfigManager;
import fr.renrorel.plugin.config.LanguageManager;
import fr.renrorel.plugin.integrations.BlueMapIntegration;
import fr.renrorel.plugin.integrations.TabernaTelecomExpansion;
import fr.renrorel.plugin.listeners.GuiListener;
import fr.renrorel.plugin.listeners.JoinListener;
import fr.renrorel.plugin.listeners.SignListener;
import fr.renrorel.plugin.listeners.TowerBreakListener;
import fr.renrorel.plugin.managers.CallManager;
import fr.renrorel.plugin.managers.CarrierManager;
import fr.renrorel.plugin.managers.FailureManager;
import fr.renrorel.plugin.managers.TowerManager;

import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Classe principale du plugin TabernaTelecom.
 * Gère l'initialisation de tous les gestionnaires, commandes, écouteurs et intégrations.
 */
@SuppressWarnings("deprecation")
public final class TelecomPlugin extends JavaPlugin {

    /**
     * Set at the very start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static TelecomPlugin instance;

    private ConfigManager configManager;
    private LanguageManager languageManager;
    private CarrierManager carrierManager;
    private TowerManager towerManager;
    private CallManager callManager;
    private FailureManager failureManager;

    private BlueMapIntegration blueMapIntegration;

    /**
     * Static so getEconomy works without the plugin instance; it stays null when Vault is absent
     * or no Economy provider is registered, which is why the carrier creation payment checks it
     * for null before use.
     */
    private static Economy econ = null;

    @Override
    public void onEnable() {
        instance = this;

        // Initialiser les gestionnaires
        this.configManager = new ConfigManager(this);
        this.languageManager = new LanguageManager(this);
        this.towerManager = new TowerManager(this);
        this.failureManager = new FailureManager(this);
        // The failure manager is the only manager started explicitly here, right after it is
        // built.
        this.failureManager.start();

        this.carrierManager = new CarrierManager(this);
        // Takes the tower manager built above, so this line must stay after the tower manager is
        // created.
        this.callManager = new CallManager(this, towerManager);

        // Registration comes only after every manager exists, because these objects reach the
        // managers through this plugin.
        registerCommands();
        registerListeners();
        registerIntegrations();

        getLogger().info(languageManager.getRawMessage("plugin_enabled"));
    }

    @Override
    public void onDisable() {
        // languageManager is null if enabling stopped before it was created, so a fixed message is
        // logged instead.
        if (languageManager != null) {
            getLogger().info(languageManager.getRawMessage("plugin_disabled"));
        } else {
            getLogger().info("TabernaTelecom a été désactivé.");
        }
    }

    /**
     * Enregistre toutes les commandes du plugin.
     */
    private void registerCommands() {
        // Bukkit's getCommand returns null for a name not declared in the plugin descriptor, which
        // would throw here, so every name used must be declared there.
        getCommand("tabernatelecom_reload").setExecutor(new ReloadCommand(this));

        // One object serves as both executor and tab completer, so suggestions follow the same
        // argument layout that execution parses.
        CarrierCommand carrierCmd = new CarrierCommand(this);
        getCommand("carrier").setExecutor(carrierCmd);
        getCommand("carrier").setTabCompleter(carrierCmd);

        TowerCommand towerCmd = new TowerCommand(this);
        getCommand("tower").setExecutor(towerCmd);
        getCommand("tower").setTabCompleter(towerCmd);

        getCommand("phone").setExecutor(new PhoneCommand(this));
    }

    /**
     * Enregistre tous les écouteurs d'événements du plugin.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new TowerBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new SignListener(this), this);
        // GuiListener is the only listener built without the plugin reference.
        getServer().getPluginManager().registerEvents(new GuiListener(), this);
        // On passe 'this' (le plugin) au JoinListener
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
    }

    /**
     * Vérifie et active les intégrations avec d'autres plugins.
     */
    private void registerIntegrations() {
        // Intégration PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null && configManager.getConfig().getBoolean("integrations.placeholderapi", true)) {
            // Registered only when PlaceholderAPI is loaded and integrations.placeholderapi is not
            // set to false; the key defaults to true.
            new TabernaTelecomExpansion(this).register();
            getLogger().info(languageManager.getRawMessage("integration_papi"));
        }

        // Intégration BlueMap
        if (Bukkit.getPluginManager().isPluginEnabled("BlueMap") && configManager.getConfig().getBoolean("integrations.bluemap.enabled", true)) {
            // BlueMap must be enabled, not just present; the instance is kept for
            // getBlueMapIntegration and stays null when the integration is skipped.
            blueMapIntegration = new BlueMapIntegration(this);
            blueMapIntegration.register();
            getLogger().info(languageManager.getRawMessage("integration_bluemap"));
        }

        // Intégration Vault
        if (!setupEconomy()) {
            // A missing economy only logs a warning; the plugin keeps running and paid features
            // must check getEconomy for null.
            getLogger().warning(languageManager.getRawMessage("vault_not_found"));
        }

        // bStats
        int pluginId = 12345;
        // Metrics is created unconditionally with the fixed id above, and the object is not kept.
        new Metrics(this, pluginId);
    }

    /**
     * Configure le système d'économie (Vault).
     * @return true si un fournisseur économique est trouvé, sinon false.
     */
    private boolean setupEconomy() {
        // Returns early when Vault is not installed, leaving econ null.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        // Vault alone is not enough: an Economy implementation must be registered with the
        // services manager, otherwise rsp is null and the method returns false.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            econ = rsp.getProvider();
        }
        return (econ != null);
    }

    // --- Getters ---

    public static TelecomPlugin getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public CarrierManager getCarrierManager() {
        return carrierManager;
    }

    public TowerManager getTowerManager() {
        return towerManager;
    }

    public CallManager getCallManager() {
        return callManager;
    }

    public static Economy getEconomy() {
        return econ;
    }

    public BlueMapIntegration getBlueMapIntegration() { return blueMapIntegration; }
}
