package com.valvinix.ajeruremovilservilibro;

/**
 * The seller picker's screen over the banks: returns the chosen NUMBANCO under "datos".
 */
public class BancoActivity extends VendedoresActivity {

    @Override
    protected int layout() {
        return R.layout.activity_banco;
    }

    @Override
    protected String consulta() {
        // Two columns, which VendedoresActivity joins into "number  |  description" rows.
        return "SELECT RTRIM(NUMBANCO), RTRIM(DESBANCO) FROM BANCO";
    }
}
