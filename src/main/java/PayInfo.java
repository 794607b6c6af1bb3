/**
 * The pay details one answer of the pay-info server carries (see Network.requestPayInfo).
 */
public final class PayInfo {
    // Content code; null when the answer has none, which lowers GameCanvas.levelScale by one
    public String contentCode;
    // Number the purchase goes to
    public String phoneNumber;
    // Amount one purchase adds to the total paid
    public int feeScale;
    // Base of the factor GameCanvas scales levelPrices by
    public int levelScaleBase;
    public String feeA;
    public String feeB;
}
