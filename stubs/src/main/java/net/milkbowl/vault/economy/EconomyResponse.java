// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: the outcome of a transaction.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    /** The amount asked for. */
    public final double amount;
    /** The balance after the transaction. */
    public final double balance;
    /** Why the transaction failed; empty when it succeeded. */
    public final String errorMessage;
    private final boolean success;

    public EconomyResponse(double amount, double balance, boolean success, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
