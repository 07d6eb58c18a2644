/*
 * Records in the string array ST.n the class names, field names and getter names of AuthElement,
 * ResultBase, UpdateConfig, UpdateResult and UpdateStatus. Each class gets a sample instance with
 * distinct marker values, and declared fields are named by matching those values through
 * reflection rather than by their names. UpdateConfig is handled differently: an anonymous
 * subclass tags each overridden getter with SymIndex.STIndex, and the method names are read back
 * from those annotations. Every slot is written once through registerSymbol, so ST.n must exist
 * and the slots used here must be empty before the call.
 */
package com.telsarix.enginesdk.update;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;
import com.telsarix.enginesdk.SymIndex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UpdateSymbols {
    public static void registerSymbols() throws InstantiationException {
        // Class-name registrations sit outside the try blocks, so their failures are not converted
        // to InstantiationException.
        registerSymbol(106, AuthElement.class.getName());
        AuthElement a = new AuthElement();
        // Three separate random strings give key, secret and token different references, so the
        // identity checks below can tell them apart.
        a.key = SDKUtils.randomString(10);
        a.secret = SDKUtils.randomString(10);
        a.token = SDKUtils.randomString(10);
        a.code = 104;
        a.timestamp = 105;

        try {
            for (Field f : AuthElement.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(a);
                if (value == a.key) {
                    registerSymbol(107, f.getName());
                } else if (value == a.secret) {
                    registerSymbol(108, f.getName());
                } else if (value == a.token) {
                    registerSymbol(111, f.getName());
                } else if (Integer.valueOf(a.code).equals(value)) {
                    registerSymbol(110, f.getName());
                } else if (Long.valueOf(a.timestamp).equals(value)) {
                    registerSymbol(109, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of AuthElement, " + t.toString());
        }


        registerSymbol(112, ResultBase.class.getName());
        // This uses the package-private constructor. The protected fields are writable here
        // because this class shares ResultBase's package.
        ResultBase b = new ResultBase();
        b.code =100;
        b.value = 101;
        b.message =SDKUtils.randomString(10);
        b.extra = 102;
        try {
            for (Field f : ResultBase.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(b);

                // The marker for code (100) differs from those for value (101) and extra (102), so
                // each int field lands in exactly one branch.
                if (Integer.valueOf(b.code).equals(value)) {
                    registerSymbol(113, f.getName());
                } else if (Integer.valueOf(b.value).equals(value)) {
                    registerSymbol(114, f.getName());
                } else if (value == b.message) {
                    registerSymbol(115, f.getName());
                } else if (Integer.valueOf(b.extra).equals(value)) {
                    registerSymbol(134, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of AuthResult, " + t.toString());
        }

        registerSymbol(53, UpdateConfig.class.getName());
        // The return values play no part in matching; only each annotation's index ties a method
        // name to a slot.
        UpdateConfig e = new UpdateConfig() {
            @Override
            @SymIndex.STIndex(index = 55)
            public int getCountryCode() {
                return 0;
            }

            @Override
            @SymIndex.STIndex(index = 56)
            public String getAbi() {
                return null;
            }

            @Override
            @SymIndex.STIndex(index = 57)
            public String getClientId() {
                return null;
            }

            @Override
            @SymIndex.STIndex(index = 58)
            public int getSerialEnc() {
                return 0;
            }

            @Override
            @SymIndex.STIndex(index = 105)
            public boolean isStableOnly() {
                return false;
            }

            @Override
            @SymIndex.STIndex(index = 119)
            public boolean isIltOn() {
                return false;
            }

            @Override
            @SymIndex.STIndex(index = 120)
            public boolean isEarlyAdopter() {
                return false;
            }

            @Override
            @SymIndex.STIndex(index = 131)
            public int getSelectServer() {
                return 1;
            }

            @Override
            @SymIndex.STIndex(index = 132)
            public String getServerUrl() {
                return null;
            }
        };
        // Calls each getter once.
        String getterExecResult = "";
        getterExecResult += e.getCountryCode();
        getterExecResult += e.getAbi();
        getterExecResult += e.getClientId();
        getterExecResult += e.getSerialEnc();
        getterExecResult += e.isStableOnly();
        getterExecResult += e.isIltOn();
        getterExecResult += e.isEarlyAdopter();
        getterExecResult += e.getSelectServer();
        getterExecResult += e.getServerUrl();

        // context is set after the getter calls and matched by identity against the fields that
        // UpdateConfig itself declares.
        e.context = new DummyContext();
        try {
            for (Field f : UpdateConfig.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(e);
                if (value == e.context) {
                    registerSymbol(54, f.getName());
                }
            }
            // Slot 59 receives this literal string instead of a discovered name.
            registerSymbol(59, "unused");
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of UpdateElement, " + t.toString());
        }

        // getDeclaredMethods returns methods in no fixed order, which does not matter because each
        // name goes to the index from its own annotation; for example, getSelectServer goes to
        // 131. Methods without STIndex are skipped. This loop is outside any try block, so a taken
        // index surfaces as IllegalArgumentException.
        for (Method m : e.getClass().getDeclaredMethods()) {
            m.setAccessible(true);
            SymIndex.STIndex ann = m.getAnnotation(SymIndex.STIndex.class);
            if (ann != null) {
                registerSymbol(ann.index(), m.getName());
            }
        }

        registerSymbol(60, UpdateResult.class.getName());
        UpdateResult c = new UpdateResult();
        c.authResult = 100;
        c.value = 101;
        c.downCount = 102;
        c.totalDown = 103;
        c.copyCount = 104;
        c.totalCopy = 105;
        c.updatedFiles = new String[]{SDKUtils.randomString(10)};


        try {
            // getDeclaredFields omits inherited fields, so the superclass is scanned separately.
            // Only its field holding 101, the value marker, is recorded, at slot 62.
            for (Field f : UpdateResult.class.getSuperclass().getDeclaredFields()) {

                f.setAccessible(true);
                // f.get(c) works on a superclass field because c is an instance of that
                // superclass.
                Object value = f.get(c);
                if (Integer.valueOf(c.value).equals(value)) {
                    registerSymbol(62, f.getName());
                }
            }


            // The markers 100 to 105 are all distinct, so each int field matches one branch;
            // updatedFiles is found by the identity of its array.
            for (Field f : UpdateResult.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(c);
                if (Integer.valueOf(c.authResult).equals(value)) {
                    registerSymbol(61, f.getName());
                } else if (Integer.valueOf(c.downCount).equals(value)) {
                    registerSymbol(63, f.getName());
                } else if (Integer.valueOf(c.totalDown).equals(value)) {
                    registerSymbol(64, f.getName());
                } else if (Integer.valueOf(c.copyCount).equals(value)) {
                    registerSymbol(65, f.getName());
                } else if (Integer.valueOf(c.totalCopy).equals(value)) {
                    registerSymbol(66, f.getName());
                } else if (value == c.updatedFiles) {
                    registerSymbol(67, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of UpdateResult, " + t.toString());
        }

        registerSymbol(68, UpdateStatus.class.getName());

        UpdateStatus d = new UpdateStatus();
        // The markers 100 to 103 keep the four status fields apart.
        d.started= 100;
        d.completed= 101;
        d.failed= 102;
        d.cancelled= 103;


        try {
            for (Field f : UpdateStatus.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(d);
                if (Integer.valueOf(d.started).equals(value)) {
                    registerSymbol(69, f.getName());
                } else if (Integer.valueOf(d.completed).equals(value)) {
                    registerSymbol(70, f.getName());
                } else if (Integer.valueOf(d.failed).equals(value)) {
                    registerSymbol(71, f.getName());
                } else if (Integer.valueOf(d.cancelled).equals(value)) {
                    registerSymbol(72, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of CallbackInfo," + t.toString());
        }

    }

    // 중복되는 값이 있는지 체크하기 위한 것.
    private static void registerSymbol(int index, String conditionVar) {
        if (ST.n == null) {
            throw new IllegalStateException("ST.n was not created ");
        }
        // Throws if the slot is already taken. Inside the try blocks above, this exception is
        // rethrown as an InstantiationException that carries its message.
        if (ST.n[index] != null) {
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + conditionVar + " is already used.");
        }
        ST.n[index] = conditionVar;
    }
}
