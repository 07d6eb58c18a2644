/*
 * Fills slots of the string array ST.n with the class name and field names of RootCheckElement,
 * RootCheckInfo, AppCheckInfo and TamperDetectionElement. For each class it builds a sample
 * instance whose fields hold distinct marker values. It then walks the declared fields by
 * reflection and identifies each field by the value it returns, not by its name. registerSymbols
 * needs ST.n to exist with its slots empty. A second run over the same array fails at the first
 * slot, because that slot is already filled.
 */
package com.telsarix.enginesdk.rootcheck;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;

import java.lang.reflect.Field;
import java.util.HashMap;

public class RootCheckSymbols {
    public static void registerSymbols() throws InstantiationException {
        // This registration sits outside the try block, so a failure here propagates as
        // IllegalStateException or IllegalArgumentException rather than InstantiationException.
        registerSymbol(41, RootCheckElement.class.getName());
        HashMap<String, String> props = new HashMap<>();
        // The distinct markers 100, 101 and 102 let each int field match exactly one branch below;
        // for example, the field holding 101 is the delay.
        RootCheckElement obj = new RootCheckElement(new DummyContext(), 100, 101, 102, props);
        try {

            for (Field f : RootCheckElement.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(obj);
                // Reference fields are matched by identity. Int fields are matched by boxing the
                // marker and comparing with equals, because Field.get returns an Integer for an
                // int field.
                if (value == obj.context) {
                    registerSymbol(42, f.getName());
                } else if (Integer.valueOf(obj.periodMs).equals(value)) {
                    registerSymbol(43, f.getName());
                } else if (Integer.valueOf(obj.delayMs).equals(value)) {
                    registerSymbol(44, f.getName());
                } else if (Integer.valueOf(obj.scope).equals(value)) {
                    registerSymbol(45, f.getName());
                } else if (obj.properties == value) {
                    registerSymbol(141, f.getName());
                }
            }
        } catch (Throwable t) {
            // Any reflection error or registerSymbol exception inside the loop, including a slot
            // that is already taken, is wrapped into this InstantiationException.
            throw new InstantiationException("Cannot get symbol of RootCheckElement," + t.toString());
        }

        registerSymbol(46, RootCheckInfo.class.getName());
        RootCheckInfo info = new RootCheckInfo();
        info.version = 100;
        // A fresh random string, so the token field can be found by reference identity.
        info.token = SDKUtils.randomString(10);
        info.flags = 101;
        info.mask = 102;
        try {
            for (Field f : RootCheckInfo.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(info);
                if (Integer.valueOf(info.version).equals(value)) {
                    registerSymbol(47, f.getName());
                } else if (value == info.token) {
                    registerSymbol(48, f.getName());
                } else if (Integer.valueOf(info.flags).equals(value)) {
                    registerSymbol(49, f.getName());
                } else if (Integer.valueOf(info.mask).equals(value)) {
                    registerSymbol(133, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of RootCheckInfo, " + t.toString());
        }

        registerSymbol(50, AppCheckInfo.class.getName());
        AppCheckInfo ai = new AppCheckInfo();
        ai.code = 100;
        ai.token = SDKUtils.randomString(10);
        try {
            for (Field f : AppCheckInfo.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(ai);
                if (Integer.valueOf(ai.code).equals(value)) {
                    registerSymbol(51, f.getName());
                } else if (value == ai.token) {
                    registerSymbol(52, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of AppCheck, " + t.toString());
        }

        registerSymbol(103, TamperDetectionElement.class.getName());
        TamperDetectionElement tde = new TamperDetectionElement();
        tde.context = new DummyContext();

        try {
            for (Field f : TamperDetectionElement.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(tde);
                if (value == tde.context) {
                    registerSymbol(104, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of TamperDetectionElement, " + t.toString());
        }
    }

    // 중복되는 값이 있는지 체크하기 위한 것.
    private static void registerSymbol(int index, String conditionVar) {
        if (ST.n == null) {
            throw new IllegalStateException("ST.n was not created ");
        }
        // Each slot may be written only once, and a repeated index throws. An index outside the
        // array throws ArrayIndexOutOfBoundsException.
        if (ST.n[index] != null) {
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + conditionVar + "is already used.");
        }
        ST.n[index] = conditionVar;
    }
}
