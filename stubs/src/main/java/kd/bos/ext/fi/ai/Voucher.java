// Stand-in for the platform class kd.bos.ext.fi.ai.Voucher: a voucher generated for a bill (its id and number), as passed to a write-back.
package kd.bos.ext.fi.ai;

public class Voucher {
    private final Long id;
    private final String voucherNo;

    public Voucher(Long id, String voucherNo) {
        this.id = id;
        this.voucherNo = voucherNo;
    }

    public Long getId() {
        return id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
