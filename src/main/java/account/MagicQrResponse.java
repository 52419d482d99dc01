/*
 * Holds five link strings from a QR-generation response.
 */
package account;

public class MagicQrResponse extends BaseResponse {
    public String menuUrl;
    public String offerUrl;
    public String catalogueUrl;
    public String paymentUrl;
    public String brochureUrl;

    /**
     * Prints status, message and all five links. Unset links appear as "null".
     */
    @Override
    public String toString() {
        return "GenerateMagicQrResponse (status : " + status + " , message : " + message + " , data : (menu : " + menuUrl + " , offer : " + offerUrl + " , catalogue : " + catalogueUrl + " , payment : " + paymentUrl + " , brochure : " + brochureUrl + "))";
    }
}
