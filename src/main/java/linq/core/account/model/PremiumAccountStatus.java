/*
 * Premium account status carrying one fixed enabled flag set at construction.
 */
package linq.core.account.model;

public class PremiumAccountStatus extends AccountStatus {

    public final boolean enabled;

    public PremiumAccountStatus(boolean enabled) {
        this.enabled = enabled;
    }
}
