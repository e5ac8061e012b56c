package evdator.io.contamx;

public interface FlowPathFlags {
    /* Path Characteristics */
    public static final int WIND = 0x1;      /* wind status */
    /* Wind-Pressure Coefficients */
    public static final int WPC_P = 0x2;    /* positive WPC status */
    /**
     * NWPC_P is the 16-bit complement of WPC_P (0xffff ^ 0x2), so ANDing with it clears only that
     * bit. On an int it also clears every bit above 0xffff.
     */
    public static final int NWPC_P = 0xfffd; /* not WPC_P */
    public static final int WPC_C = 0x4;    /* constant WPC */
    /**
     * This is the 16-bit complement of WPC_C (0xffff ^ 0x4). It clears that bit the same way.
     */
    public static final int NWPC_C = 0xfffb; /* not WPC_C */
    /**
     * WPC_F is WPC_P | WPC_C (0x2 | 0x4 = 0x6).
     */
    public static final int WPC_F = 0x6;    /* WPC type mask */
    /* HVAC Status */
    public static final int AHS_S = 0x8;    /* supply fan status, 1=on */
    public static final int AHS_R = 0x10;   /* return fan status, 1=on */
    public static final int AHS_O = 0x20;   /* outdoor air fan status, 1=on */
    public static final int AHS_X = 0x40;   /* recirculation air fan status, 1=on */
    /**
     * AHS_P is AHS_S | AHS_R | AHS_O | AHS_X (0x8 + 0x10 + 0x20 + 0x40 = 0x78).
     */
    public static final int AHS_P = 0x78;   /* AHS operation mode flag */
    /**
     * AHS_I is 0x70, which is AHS_R | AHS_O | AHS_X without AHS_S.
     */
    public static final int AHS_I = 0x70;   /* AHS type mask */

    /* Path Characteristics */
    public static final int LIM_P = 0x80;   /* pressure power/pintls. limits */
    public static final int LIM_F = 0x100;  /* mass flow rate limits */
    public static final int FAN_F = 0x200;  /* definite fan path */
    public static final int JCT_L = 0x400;  /* plr duct jct loss cf's  */
    public static final int N_DRV = 0x800;  /* flow source -- NOT driving path */
    /**
     * FLAG_P covers bits 0x1 through 0x100, so FAN_F, JCT_L and N_DRV fall outside it.
     */
    public static final int FLAG_P = 0x1ff; /* path flags mask */
}
