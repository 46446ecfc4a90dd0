/*
 * Holds two lists of image file names and a per-level table of indices into the second list.
 */
package game;

public final class AssetTables {
    /**
     * Holds 49 bare file names, without the leading slash used in ImagePaths; all are PNG except
     * the last, a GIF. Entries are known only by position, so reordering shifts every later index.
     */
    public static final String[] characterImages = new String[]{
            "ldt.png", "dianhua.png", "tx_lxx.png", "d_jb02.png", "d_bt02.png",
            "tx_fengshui.png", "zhaopai.png", "ganziyan.png", "shangdianlaoban.png", "xin.png",
            "tx_bmn.png", "tx_bxs.png", "tx_dll.png", "tx_zj.png", "heran.png",
            "jjr.png", "jt.png", "penquan.png", "mao02.png", "gou01.png",
            "menpai.png", "lupai.png", "laohuji.png", "yuchi.png", "game3_1.png",
            "game3_2.png", "game3_3.png", "game3_4.png", "game3_5.png", "game3_6.png",
            "ch02.png", "qiche04.png", "qiche03.png", "qiche02.png", "qiche01_.png",
            "nv.png", "nan.png", "baomanuo.png", "shoushou.png", "dulala.png",
            "liangxiaoxiao.png", "tx_cuo.png", "tx_dui.png", "zz.png", "qipao.png",
            "hgn.png", "FP01.png", "FP02.png", "waker.gif"};
    /**
     * Only indices 0 and 1 exist here, and levelTileImages uses just those two values.
     */
    public static final String[] mapImages = new String[]{"map_shinei01.png", "map_chengshi01.png"};
    /**
     * One row per level, 27 in all: the mapImages index of each of its three tile layers. In
     * every row all three values match.
     */
    public static final int[][] levelTileImages = new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 1, 1}, {1, 1, 1},
            {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 1, 1},
            {1, 1, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}};
}
