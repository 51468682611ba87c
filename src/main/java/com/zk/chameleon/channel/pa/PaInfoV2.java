package com.zk.chameleon.channel.pa;

/**
 * The order as the payment centre keeps it, with the pay type and voucher the page chose.
 */
public class PaInfoV2 extends PaInfo {
    private String callback_url;
    private String pay_type;
    private String voucher_id;

    public void setCallback_url(String callback_url) {
        this.callback_url = callback_url;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }

    public void setVoucher_id(String voucher_id) {
        this.voucher_id = voucher_id;
    }
}
