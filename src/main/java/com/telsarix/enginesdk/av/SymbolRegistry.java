/*
 * Fills the ST.n table with class, field and method names at fixed indices. For each class it
 * builds a dummy instance whose fields hold distinct marker values, reads every declared field
 * reflectively and registers the name of the field that holds each marker. That way the names come
 * from the running code rather than written strings. Method names come from stub overrides tagged
 * with SymIndex.STIndex. register refuses an occupied slot, so indices across the whole run must
 * be distinct.
 */
package com.telsarix.enginesdk.av;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;
import com.telsarix.enginesdk.SymIndex;
import com.telsarix.enginesdk.b.BatchHandler;
import com.telsarix.enginesdk.b.StorageAccessManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * {@link ST} 에 필요한 클래스, 필드, 메소드의 Symbol 을 등록합니다.
 * {@link ST#n} 배열의 인덱스 값으로 등록이 진행됩니다.
 * 값이 이미 등록된 인덱스에 등록할 수 없습니다.
 *
 */
public class SymbolRegistry {

    /**
     * SymbolTable 에 필요한 Symbol Java 클래스를 등록합니다.
     * @throws InstantiationException Java 클래스 멤버 변수의 Symbol 값을 가져오는데 실패할 경우 발생합니다.
     */
    public static void registerAll() throws InstantiationException {
        // ScanRequest
        register(0, ScanRequest.class.getName());
        // Each marker must differ from every other same-typed value on the instance; if two fields
        // matched one branch, register would throw on the second.
        ScanRequest dummyScan = new ScanRequest();
        dummyScan.context = new DummyContext();
        dummyScan.scanScope = 100;
        dummyScan.rScan = true;
        dummyScan.cloudScanType = 101; // Use random value
        dummyScan.handler = new Handler(Looper.getMainLooper());
        dummyScan.cloudExtraOn = false;
        dummyScan.cloudLevel = 102; // Use random value

        // Objects are matched by identity, and boxed ints and booleans by equals. The else-if
        // chain gives each field at most one index.
        try {
            Field [] fields = ScanRequest.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(dummyScan);
                if (value == dummyScan.context) {
                    register(1, f.getName());
                } else {
                    if (Integer.valueOf(dummyScan.scanScope).equals(value)) {
                        register(2, f.getName());
                    } else if (Boolean.valueOf(dummyScan.rScan).equals(value)) {
                        register(3, f.getName());
                    } else if (Integer.valueOf(dummyScan.cloudScanType).equals(value)) {
                        register(4, f.getName());
                    } else if (value == dummyScan.handler) {
                        register(5, f.getName());
                    } else if (Boolean.valueOf(dummyScan.cloudExtraOn).equals(value)) {
                        register(6, f.getName());
                    } else if (Integer.valueOf(dummyScan.cloudLevel).equals(value)) {
                        register(148, f.getName());
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure here, including a duplicate index from register, becomes
            // InstantiationException, the only checked exception registerAll declares.
            throw new InstantiationException("Cannot get symbol of ScanElement, " + t.toString());
        }

        // ListScanElement
        register(7, ListScanElement.class.getName());
        ListScanElement dummyListScan = new ListScanElement();
        dummyListScan.scope = 100;
        // A fresh random string is compared by identity, so only the field holding this very
        // object matches.
        dummyListScan.path = SDKUtils.randomString(10);
        dummyListScan.fdHandler = new DetachFdHandler();
        dummyListScan.uris = new Uri[0];
        dummyListScan.uriSource = new StorageAccessManager();

        try {
            Field [] fields = ListScanElement.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(dummyListScan);
                if (Integer.valueOf(dummyListScan.scope).equals(value)) {
                    register(8, f.getName());
                } else if (value == dummyListScan.path) {
                    register(9, f.getName());
                } else if (dummyListScan.fdHandler.equals(value)) {
                    // fdHandler, uris and uriSource are matched with equals on the marker, where
                    // equals on the Uri array is identity. A null field value simply fails to
                    // match.
                    register(150, f.getName());
                } else if (dummyListScan.uris.equals(value)) {
                    register(151, f.getName());
                } else if (dummyListScan.uriSource.equals(value)) {
                    register(147, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of ListScanElement, " + t.toString());
        }

        // FileScanTarget
        register(10, FileScanTarget.class.getName());
        FileScanTarget singleScan = new FileScanTarget();
        singleScan.targetPath = SDKUtils.randomString(10);
        singleScan.pkgName = SDKUtils.randomString(11);
        singleScan.installed = false;
        // fileDescriptor 1 is the only int marker and installed false the only boolean one, so
        // each matches one branch.
        singleScan.fileDescriptor = 1;

        try {
            Field [] fields = FileScanTarget.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(singleScan);
                if (value == singleScan.targetPath) {
                    register(11, f.getName());
                } else if (value == singleScan.pkgName) {
                    register(12, f.getName());
                } else if (Boolean.valueOf(singleScan.installed).equals(value)){
                    register(13, f.getName());
                } else if (Integer.valueOf(singleScan.fileDescriptor).equals(value)) {
                    register(153, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of SingleScanElement, " + t.toString());
        }

        // ListScanResult
        register(14, ListScanResult.class.getName());
        ArrayList<MalwareDetail> malwareInfos = new ArrayList<MalwareDetail>();
        malwareInfos.add(new MalwareDetail());
        ListScanResult dummyListResult = new ListScanResult();
        dummyListResult.items = malwareInfos;
        // completed, total and failed get 100, 101 and 102, so each int field matches a single
        // branch.
        dummyListResult.completed = 100;
        dummyListResult.total = 101;
        dummyListResult.failed = 102;

        try {
            Field [] fields = ListScanResult.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(dummyListResult);
                if (value == dummyListResult.items) {
                    register(18, f.getName());
                } else if (Integer.valueOf(dummyListResult.completed).equals(value)) {
                    register(15, f.getName());
                } else if (Integer.valueOf(dummyListResult.total).equals(value)) {
                    register(16, f.getName());
                } else if (Integer.valueOf(dummyListResult.failed).equals(value)) {
                    register(17, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of ListScanResult, " + t.toString());
        }

        // MalwareDetail
        register(19, MalwareDetail.class.getName());
        MalwareDetail malwareInfo = new MalwareDetail();
        malwareInfo.signatureId = 100;
        malwareInfo.signatureName = SDKUtils.randomString(10);
        malwareInfo.signatureNameId = 101;
        malwareInfo.malwareType = 102;
        malwareInfo.fileType = 103;
        malwareInfo.detectScope = 104;
        malwareInfo.filePath = SDKUtils.randomString(11);
        malwareInfo.pkgName = SDKUtils.randomString(12);
        malwareInfo.detectDepth = 105;
        malwareInfo.detectScanner = 106;

        try {
            Field[] fields = MalwareDetail.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(malwareInfo);
                if (Integer.valueOf(malwareInfo.signatureId).equals(value)) {
                    register(20, f.getName());
                } else if (value == malwareInfo.signatureName) {
                    register(21, f.getName());
                } else if (Long.valueOf(malwareInfo.signatureNameId).equals(value)) {
                    // Boxing as Long means this branch matches only a long field, because an
                    // Integer with the same number is never equal to a Long.
                    register(22, f.getName());
                } else if (Integer.valueOf(malwareInfo.malwareType).equals(value)) {
                    register(23, f.getName());
                } else if (Integer.valueOf(malwareInfo.fileType).equals(value)) {
                    register(24, f.getName());
                } else if (Integer.valueOf(malwareInfo.detectScope).equals(value)) {
                    register(25, f.getName());
                } else if (value == malwareInfo.filePath) {
                    register(26, f.getName());
                } else if (value == malwareInfo.pkgName) {
                    register(27, f.getName());
                } else if (Integer.valueOf(malwareInfo.detectDepth).equals(value)) {
                    register(28, f.getName());
                } else if (Integer.valueOf(malwareInfo.detectScanner).equals(value)) {
                    register(29, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of MalwareInfo, " + t.toString());
        }

        // ScanResult
        register(30, ScanResult.class.getName());

        // ScanResultBuilder
        register(31, ScanResult.ScanResultBuilder.class.getName());

        // Anonymous subclass whose overrides carry STIndex tags; getDeclaredMethods on its class
        // lists the methods declared in it, and each tagged one is registered under its tag's
        // index.
        ScanResult.ScanResultBuilder dummy = new ScanResult.ScanResultBuilder() {
            @SymIndex.STIndex(index = 32)
            @Override
            public ScanResult.ScanResultBuilder setPath(String path) {
                return this;
            }

            @SymIndex.STIndex(index = 33)
            @Override
            public ScanResult.ScanResultBuilder setDepth(int depth) {
                return this;
            }

            @SymIndex.STIndex(index = 34)
            @Override
            public ScanResult.ScanResultBuilder setFileType(int fileType) {
                return this;
            }

            @SymIndex.STIndex(index = 35)
            @Override
            public ScanResult.ScanResultBuilder setScanResult(int result) {
                return this;
            }

            @SymIndex.STIndex(index = 36)
            @Override
            public ScanResult.ScanResultBuilder setTaskResult(int result) {
                return this;
            }

            @SymIndex.STIndex(index = 37)
            @Override
            public ScanResult build() {
                return null;
            }
        };

        // The chain runs only the stubs: each setter returns this unchanged, and build returns
        // null, which is discarded.
        dummy.setPath(SDKUtils.randomString(10))
                .setFileType(100)
                .setScanResult(101)
                .setDepth(102)
                .setTaskResult(103)
                .build();

        // Registration goes by annotation, so the order in which getDeclaredMethods lists methods
        // doesn't matter, and untagged methods are skipped.
        Method[] methods = dummy.getClass().getDeclaredMethods();
        for (Method m : methods) {
            m.setAccessible(true);
            SymIndex.STIndex annotation = m.getAnnotation(SymIndex.STIndex.class);
            if (annotation != null) {
                // This loop is not inside a try, so a duplicate index here surfaces as
                // IllegalArgumentException rather than InstantiationException.
                register(annotation.index(), m.getName());
            }
        }

        // ScanInfo
        register(38, ScanInfo.class.getName());
        ScanInfo si = new ScanInfo();
        si.label = SDKUtils.randomString(10);
        si.count = 100;

        try {
            Field [] fields = ScanInfo.class.getDeclaredFields();
            for(Field f : fields) {
                f.setAccessible(true);
                Object value = f.get(si);
                if (value == si.label) {
                    register(39, f.getName());
                } else if (Integer.valueOf(si.count).equals(value)) {
                    register(40, f.getName());
                }
            }
        } catch (Throwable t) {
            throw new InstantiationException("Cannot get symbol of SendingFileProperties, " + t.toString());
        }

        register(142, StorageAccessManager.class.getName());
        // Same scheme for StorageAccessManager: its four overrides take indices 143 to 146 from
        // their tags.
        StorageAccessManager storageAccessManager = new StorageAccessManager() {
            @Override
            @SymIndex.STIndex(index = 143)
            public int scanDirectory(Uri uri, BatchHandler batchHandler) {
                return 0;
            }

            @Override
            @SymIndex.STIndex(index = 144)
            public void disable() {

            }

            @Override
            @SymIndex.STIndex(index = 145)
            public void enable() {

            }

            @Override
            @SymIndex.STIndex(index = 146)
            public long getFilesCount(Uri uri) {
                return 0;
            }
        };

        // These calls reach the stubs, which do nothing and return 0, so the null arguments are
        // never used.
        storageAccessManager.scanDirectory(null, null);
        storageAccessManager.getFilesCount(null);
        storageAccessManager.enable();
        storageAccessManager.disable();

        methods = storageAccessManager.getClass().getDeclaredMethods();
        for (Method m : methods) {
            m.setAccessible(true);
            SymIndex.STIndex annotation = m.getAnnotation(SymIndex.STIndex.class);
            if (annotation != null) {
                register(annotation.index(), m.getName());
            }
        }

        register(149, DetachFdHandler.class.getName());
        register(152, BatchHandler.class.getName());
    }

    /**
     * 배열의 지정 인덱스에 Symbol 값을 등록합니다.
     * @param index 등록될 인덱스 값
     * @param symbols 등록될 Symbol 값
     */
    private static void register(int index, String symbols) {
        // Throws IllegalStateException before ST.n exists, IllegalArgumentException on an occupied
        // slot, and ArrayIndexOutOfBoundsException for an index beyond the array's length.
        if (ST.n == null) {
            throw new IllegalStateException("ST.n was not created ");
        } else if (ST.n[index] != null) {
            throw new IllegalArgumentException("Symbol Index ["+ index +"] " + symbols + " is already used.");
        } else {
            // Slots are never cleared here, so a second registerAll against the same array fails
            // at its first registration.
            ST.n[index] = symbols;
        }
    }
}
