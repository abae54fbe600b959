/*
 * Holds app-wide values as public static fields that any class reads or assigns directly.
 */
package studio.elrono.babylooks;

/**
 * 全局设置与状态
 */

public class GlobalSettings {
    //本地宝宝库有变化（收藏或删除后置为true）
    public static boolean dataChanged;
    //爸爸、妈妈样貌的融合度参数
    public static String fartherMergeDegree = "NORMAL";
    public static String motherMergeDegree = "NORMAL";
    //合成模板图片的最大边长
    public static int maxSize = 1024;
}
