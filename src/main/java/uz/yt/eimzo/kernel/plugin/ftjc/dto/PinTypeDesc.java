/*
 * Maps the numeric PIN codes 0, 1 and 2 to a Russian description and the matching token service
 * PIN type.
 */
package uz.yt.eimzo.kernel.plugin.ftjc.dto;

import uz.yt.token.service.Service;

public enum PinTypeDesc {
    INIT_PIN(0, "ПИН код Инициализации", Service.PinType.INIT_PIN),
    USER_PIN(1, "Пользовательский ПИН код", Service.PinType.USER_PIN),
    RESET_PIN(2, "ПИН код для сброса", Service.PinType.RESET_PIN);

    private int type;
    private String desc;
    private Service.PinType pinType;

    PinTypeDesc(int type, String desc, Service.PinType pinType) {
        this.type = type;
        this.desc = desc;
        this.pinType = pinType;
    }

    /**
     * Scans all constants in turn and returns the first whose code matches. Any code outside 0 to
     * 2, such as 5, returns null rather than throwing, so callers must check the result.
     */
    public static PinTypeDesc fromType(int type) {
        for (PinTypeDesc p : PinTypeDesc.values()) {
            if (p.type == type)
                return p;
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public Service.PinType getPinType() {
        return pinType;
    }
}
