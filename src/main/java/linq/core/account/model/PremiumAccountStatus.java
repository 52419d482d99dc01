// PremiumAccountStatus: an account with a paid plan record, and whether its premium reports are on.
package linq.core.account.model;

public class PremiumAccountStatus extends AccountStatus {

    public final boolean enabled;

    public PremiumAccountStatus(boolean enabled) {
        this.enabled = enabled;
    }
}
