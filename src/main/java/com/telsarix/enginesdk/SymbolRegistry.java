/*
 * Fills the shared table ST.n with class, package, field and method names, each at a fixed integer
 * index, by finding the names at run time instead of writing them as literals. For fields, it
 * builds an instance or sets statics to distinctive values, then walks the declared fields by
 * reflection and matches each field's current value to find its name. For methods, it reads the
 * index from a SymIndex.STIndex annotation on the declared method. ST.n must be allocated before
 * registerSymbols runs, and the method can succeed only once, because registerSymbol rejects any
 * index that is already filled.
 */
package com.telsarix.enginesdk;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class SymbolRegistry {

    /**
     * Reflection failures during field lookups are wrapped in InstantiationException. The
     * IllegalStateException and IllegalArgumentException thrown by registerSymbol propagate
     * unwrapped, so a duplicate index aborts the remaining registrations.
     */
    static void registerSymbols() throws InstantiationException {
        // Indexes 101 and 102 are filled with a placeholder so that no later registration can
        // claim them.
        registerSymbol(101, "unused");
        registerSymbol(102, "unused");

        // FIELD
        registerSymbol(73, SMTPClientProperties.class.getName());
        {
            // Each argument is a separate random string of a different length. Each field
            // therefore holds a distinct object that can be matched by reference (==) to exactly
            // one property below.
            SMTPClientProperties props =
                    new SMTPClientProperties(SDKUtils.randomString(10), SDKUtils.randomString(11), SDKUtils.randomString(12),
                            SDKUtils.randomString(13), SDKUtils.randomString(14),SDKUtils.randomString(15), SDKUtils.randomString(16));
            try {
                // getDeclaredFields gives no guaranteed order, so fields are identified by the
                // value they hold, not by position. A field whose value matches no property is
                // skipped.
                for(Field f : SMTPClientProperties.class.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object v = f.get(props);
                    if (v == props.appName) { registerSymbol(74, f.getName()); continue; }
                    else if (v == props.recipient) { registerSymbol(75, f.getName()); continue; }
                    else if (v == props.workPath) { registerSymbol(76, f.getName()); continue; }
                    else if (v == props.templatePath) { registerSymbol(77, f.getName()); continue; }
                    else if (v == props.attachmentPath) { registerSymbol(78, f.getName()); continue; }
                    else if (v == props.issueID) { registerSymbol(79, f.getName()); continue; }
                    else if (v == props.issuer) { registerSymbol(80, f.getName());}
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of SMTPClientProperties, " + e.toString());
            }
        }

        // STATIC FIELD
        registerSymbol(81, DeviceInfo.class.getName());
        {
            // The DeviceInfo fields read here are static, so f.get(info) returns the class value
            // whatever instance is passed. Setting majorVersion, minorVersion and patchVersion to
            // 100, 101 and 102 keeps them distinct, so each value picks out one field.
            DeviceInfo info = new DeviceInfo();
            DeviceInfo.androidId = SDKUtils.randomString(10);
            DeviceInfo.clientKey = SDKUtils.randomString(11);
            DeviceInfo.majorVersion = 100;
            DeviceInfo.minorVersion = 101;
            DeviceInfo.patchVersion = 102;
            try {
                for(Field f : DeviceInfo.class.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object v = f.get(info);
                    // Primitive fields come back from f.get boxed, so int values are compared with
                    // equals rather than ==. The String statics DISPLAY, RELEASE, androidId and
                    // clientKey are compared by reference.
                    if (Integer.valueOf(DeviceInfo.SDK_INT).equals(v)) { registerSymbol(82, f.getName()); continue; }
                    else if (DeviceInfo.DISPLAY == v) { registerSymbol(83, f.getName()); continue; }
                    else if (DeviceInfo.RELEASE == v) { registerSymbol(84, f.getName()); continue; }
                    else if (DeviceInfo.androidId == v) { registerSymbol(85, f.getName()); continue; }
                    else if (DeviceInfo.clientKey == v) { registerSymbol(86, f.getName()); continue; }
                    else if (Integer.valueOf(DeviceInfo.majorVersion).equals(v)) { registerSymbol(87, f.getName()); continue; }
                    else if (Integer.valueOf(DeviceInfo.minorVersion).equals(v)) { registerSymbol(88, f.getName()); continue; }
                    else if (Integer.valueOf(DeviceInfo.patchVersion).equals(v)) { registerSymbol(89, f.getName());}
                }
                // The statics set for the lookup are cleared again. This runs only if the field
                // loop completed without throwing.
                DeviceInfo.majorVersion = 0;
                DeviceInfo.minorVersion = 0;
                DeviceInfo.patchVersion = 0;
                DeviceInfo.androidId = null;
                DeviceInfo.clientKey = null;
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of OSInformation, " + e.toString());
            }
        }

        // FIELD
        registerSymbol(90, OptionElement.class.getName());
        {
            // INSTANCE is pointed at opt, so the field that holds the singleton reference can be
            // found by identity. The handler, the flag and the array are also set to recognisable
            // values for the loop.
            OptionElement opt = new OptionElement();
            OptionElement.INSTANCE = opt;
            opt.handler = new Handler(Looper.getMainLooper());
            opt.useMemCheck = true;
            opt.memCheckIntervals = 100;
            opt.memCheckTargets = new String[]{
                    SDKUtils.randomString(10)};
            try {
                for(Field f : OptionElement.class.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object v = f.get(opt);
                    if (v == OptionElement.INSTANCE) { registerSymbol(91, f.getName()); continue; }
                    else if (v == opt.handler) { registerSymbol(92, f.getName()); continue; }
                    else if (Boolean.valueOf(opt.useMemCheck).equals(v)) { registerSymbol(93, f.getName()); continue; }
                    else if (Integer.valueOf(opt.memCheckIntervals).equals(v)) { registerSymbol(94, f.getName()); continue; }
                    else if (v == opt.memCheckTargets) { registerSymbol(95, f.getName());}
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of OptionElement, " + e.toString());
            }

            // The singleton set for the lookup is cleared. This is reached only when the loop did
            // not throw, because the catch rethrows.
            OptionElement.INSTANCE = null;
        }

        // METHOD
        registerSymbol(96, SDKManager.class.getName());
        // Only methods that carry STIndex are registered, each under the index given in its
        // annotation. Unannotated methods are ignored.
        for(Method m : SDKManager.class.getDeclaredMethods()) {
            m.setAccessible(true);
            SymIndex.STIndex i = m.getAnnotation(SymIndex.STIndex.class);
            if (i != null) registerSymbol(i.index(), m.getName());
        }

        // CLASS
        registerSymbol(98, RootChecker.class.getName());

        // CLASS
        registerSymbol(99, RootChecker.CheckerRunnable.class.getName());

        // PACKAGE
        registerSymbol(100, SymbolRegistry.class.getPackage().getName());

        // CLASS
        registerSymbol(116, MetadataManager.class.getName());

        // METHOD
        MetadataManager.getInt(0);
        MetadataManager.getString(0);
        for(Method m : MetadataManager.class.getDeclaredMethods()) {
            m.setAccessible(true);
            SymIndex.STIndex i = m.getAnnotation(SymIndex.STIndex.class);
            if (i != null) registerSymbol(i.index(), m.getName());
        }

        registerSymbol(121, SDKVerify.class.getName());
        {
            // The annotation sits on the override in an anonymous subclass, and that subclass's
            // methods are scanned. The registered name is therefore the overridden method's name,
            // which it shares with SDKVerify.
            SDKVerify verify = new SDKVerify() {
                @Override @SymIndex.STIndex(index = 122) public boolean verifyFiles(String[] targetFile) { return true; }
            };
            verify.verifyFiles(null);

            for (Method m : verify.getClass().getDeclaredMethods()) {
                m.setAccessible(true);
                SymIndex.STIndex i = m.getAnnotation(SymIndex.STIndex.class);
                if (i != null) registerSymbol(i.index(), m.getName());
            }

            try {
                // The static is set to a fresh array so that its field is the only one holding
                // that exact reference. The finally block resets it to null whether or not the
                // lookup succeeds.
                SDKVerify.GET_AV_ENGINE_SIG_FILES = new String[]{SDKUtils.randomString(10)};
                for(Field f : SDKVerify.class.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object fv = f.get(verify);
                    if (fv == SDKVerify.GET_AV_ENGINE_SIG_FILES) registerSymbol(123, f.getName());
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of SDKVerify, " + e.toString());
            } finally {
                SDKVerify.GET_AV_ENGINE_SIG_FILES = null;
            }
        }

        registerSymbol(124, SDKCommandManager.class.getName());
        // SDKCommandManager's own declared methods are scanned, so its STIndex annotations supply
        // their indexes directly.
        for (Method m : SDKCommandManager.class.getDeclaredMethods()) {
            m.setAccessible(true);
            SymIndex.STIndex i = m.getAnnotation(SymIndex.STIndex.class);
            if (i != null) registerSymbol(i.index(), m.getName());
        }

        registerSymbol(127, SDKCommandManager.CommandInfo.class.getName());

        registerSymbol(128, AHLOHAReport.class.getName());
        {
            // Indexes 129 and 130 come from the annotations on these overrides, and the scan of
            // n.getClass() registers the overridden method names.
            AHLOHAReport n = new AHLOHAReport() {
                @Override @SymIndex.STIndex(index = 129) public int getErrCode() { return 0; }
                @Override @SymIndex.STIndex(index = 130) public String getErrMsg() { return null; }
            };
            n.getErrCode(); n.getErrMsg();

            for(Method m : n.getClass().getDeclaredMethods()) {
                m.setAccessible(true);
                SymIndex.STIndex i = m.getAnnotation(SymIndex.STIndex.class);
                if (i != null) registerSymbol(i.index(), m.getName());
            }
        }

        registerSymbol(135, TDSClient.class.getName());

        {
            // context is given a non-null DummyContext while pendingFuture stays null. Only the
            // context field can then match by identity, and it registers as 136.
            TDSClient c = new TDSClient();
            c.context = new DummyContext();
            try {
                for(Field f : TDSClient.class.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object v = f.get(c);
                    if (v == c.context) registerSymbol(136, f.getName());
                }
            } catch (Throwable e) {
                throw new InstantiationException("Cannot get symbol of TDSClient, " + e.toString());
            }

            // These overrides return constants and make no network call. The calls below are
            // wrapped so that anything they throw is discarded.
            TDSClient dummy = new TDSClient() {
                @SymIndex.STIndex(index = 137) @Override public int sendHttpsRequest(String url, String certPath, String data, StringBuffer result) { return 0; }
                @SymIndex.STIndex(index = 138) @Override public String buildRequest(String[] key, String[] value) { return null; }
                @SymIndex.STIndex(index = 139) @Override int cancelRequest() { return 0; }
            };

            try {
                dummy.sendHttpsRequest(null, null, SDKUtils.randomString(12), new StringBuffer());
                dummy.buildRequest(new String[]{ SDKUtils.randomString(10) }, new String[]{ SDKUtils.randomString(11) });
                dummy.cancelRequest();
            } catch (Throwable ignored) { }

            for (Method m : dummy.getClass().getDeclaredMethods()) {
                m.setAccessible(true);
                SymIndex.STIndex i = m.getAnnotation(SymIndex.STIndex.class);
                if (i != null) registerSymbol(i.index(), m.getName());
            }
        }

        // The last entry; its index 140 is the highest one registered in this method.
        registerSymbol(140, RootChecker.AuthRunnable.class.getName());
    }

    /**
     * Each index can be written only once: a second write throws IllegalArgumentException naming
     * the index. An index outside the bounds of ST.n throws ArrayIndexOutOfBoundsException from
     * the array access.
     */
    private static void registerSymbol(int index, String value) {
        if (ST.n == null) throw new IllegalStateException("ST.n was not created ");
        else if (ST.n[index] != null)
            throw new IllegalArgumentException("Symbol Index [" + index + "] " + value + "is already used.");
        else ST.n[index] = value;
    }
}
