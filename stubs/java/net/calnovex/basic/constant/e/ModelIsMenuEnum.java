package net.calnovex.basic.constant.e;

/**
 * 宿主平台的替身（stubs/）：菜单项是否为菜单
 */
public enum ModelIsMenuEnum {

    MODEL_MEUN(1), MODEL_NOTMENU(0);

    private final int value;

    ModelIsMenuEnum(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
