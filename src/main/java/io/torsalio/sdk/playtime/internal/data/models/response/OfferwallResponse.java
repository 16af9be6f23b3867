package io.torsalio.sdk.playtime.internal.data.models.response;

/**
 * What TorsaLio.init keeps of the server's init answer.
 */
public class OfferwallResponse {
    public String webviewLink;
    public String token;
    public String policyLink;
    public String termsLink;
    public OfferwallData offerwallData;
    public String currencyName;
    public String currencyIcon;
}
