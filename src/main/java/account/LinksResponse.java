/*
 * Holds four link strings, for menu, offer, catalogue and payment, each null until set.
 */
package account;

public class LinksResponse extends BaseResponse {
    public String menuUrl;
    public String offerUrl;
    public String catalogueUrl;
    public String paymentUrl;
}
