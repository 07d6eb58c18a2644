/*
 * Checks the integrity of the SDK's native engine libraries, rule files and key file with
 * SHA256withRSA signatures. initialize must run first, because it stores the context and ABI and
 * builds the static path groups that callers pass to verifyFiles. verifyFiles refreshes the key
 * file and the engine manager signature file from the assets, reads the key file to build two RSA
 * public keys, checks the key file itself and then checks each listed file. Every check uses the
 * one Signature field in a fixed order: verify picks a key with initVerify, a parse method feeds
 * the signed bytes with update, and the 256-byte signature from a trailer is compared last.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.os.Build;

import com.telsarix.digest.Digests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SDKVerify {
    private static final String TAG = "SDKVerify";

    /**
     * Byte sizes of the trailer fields at the end of a signed file, which getSigInfo reads
     * backwards from the end: a 4-byte length, a 4-byte type, a 256-byte signature and a 16-byte
     * header.
     */
    private static final int CERT_LENGTH_SIZE = 4;
    private static final int CERT_TYPE_SIZE = 4;
    private static final int CERT_HEADER_SIZE = 16;

    private static final String KEY_FILE_NAME = "keyfile";
    private static final String RULE_SIG_FILE_NAME = "v3mobiled.v3d";
    private static final String RULE_SIG_FILE_NAME2 = "v3mobiled2.v3d";
    private static final String RC_RULE_2_FILE_NAME = "rootchecker2.rcd";
    private static final String RULE_NAME_FILE_NAME = "v3mobilen.v3d";
    private static final String CODE_PROD_NAME = "code.prod";
    private static final String AV_LIB_NAME = "libavengine.so";
    private static final String RC_LIB_NAME = "librcengine.so";
    private static final String UP_LIB_NAME = "libupdater.so";
    private static final String UP_LIB_UNDERSCORE_NAME = "libupdater_.so";

    private static final String ENGINE_MANAGER_LIB_NAME = "libEngineManager.so";
    private static final String ENGINE_MANAGER_SIG_NAME = "libEngineManager.so.rsa";

    private static final String INTERNAL_PATH_OF_ENGINE = "telsarix/engine/";

    /**
     * Set only by initialize and used to pick the per-ABI asset folder of the engine manager
     * signature.
     */
    private static String ABI;

    /**
     * Path groups filled by initialize and meant to be passed to verifyFiles; they stay null until
     * initialize runs.
     */
    public static String[] SDK_INIT_FILES;
    public static String[] GET_UP_ENGINE_FILES;
    public static String[] GET_AV_ENGINE_FILES;
    public static String[] GET_AV_ENGINE_SIG_FILES;
    public static String[] GET_RC_ENGINE_FILES;
    
    private static String KEY_FILE_PATH;
    private static String ENGINE_MANAGER_SIG_PATH;

    /**
     * Static and shared by all instances; initialize sets it and both asset copy methods read it.
     */
    private static Context context;
    /**
     * Reused for every file: each verify call resets it with initVerify before any bytes are fed,
     * so one instance must not check two files at the same time.
     */
    private Signature verifier = null;
    /**
     * Both keys are built once and cached, so later verifyFiles calls on the same instance skip
     * the key decoding.
     */
    private PublicKey publicKeyA = null;
    private PublicKey publicKeyB = null;

    /**
     * Filled by parseKeyFile and read only by getPublicKeyB, so parseKeyFile must run before the
     * first getPublicKeyB call.
     */
    private byte[] encryptedAESKey;
    private byte[] encryptedRSAKey;

    /**
     * getAESKey yields the AES key in its first 16 bytes and a 32-byte digest of the decrypted
     * modulus right after it.
     */
    private final int AESKEY_LENGTH = 16;
    private final int SHA256_LENGTH = 32;

    public SDKVerify() {
        if (Build.VERSION.SDK_INT < 10)
            throw new UnsupportedOperationException("Cannot support current api level, " + Build.VERSION.SDK_INT + ".");
    }

    /**
     * Parsed form of a file's trailer. The four ints come from the 16-byte header, and signature
     * holds the 256-byte RSA signature.
     */
    private class SigInfo {
        public int year;
        public int month;
        public int day;
        public int serial;
        byte[] signature;
    }

    public static class IntegrityException extends Exception {
        IntegrityException(String message) {
            super(message);
        }
    }

    public static class InvalidDataException extends Exception {
        InvalidDataException(String message) {
            super(message);
        }
    }

    // 실제 엔진 매니저 경로 획득
    static String getEngineManagerPath(final Context context) {
        String enginemanagerPath = null;
        try {
            Method findLibMethod = ClassLoader.class.getDeclaredMethod("findLibrary", String.class);
            findLibMethod.setAccessible(true);

            enginemanagerPath = (String) findLibMethod.invoke(context.getClassLoader(), "EngineManager");
        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "fail to get EngineManager path. " + t.toString());
        }
        return enginemanagerPath;
    }

    /**
     * Must be called before verifyFiles. Every path is built under the engine folder in the app's
     * private files directory, except the engine manager, whose path comes from the class loader.
     */
    public static void initialize(Context context, final String abi) {
        if (Build.VERSION.SDK_INT < 10)
            throw new UnsupportedOperationException("Cannot support current api level, " + Build.VERSION.SDK_INT + ".");

        SDKVerify.context = context;

        // 엔진 설치 경로
        String tmpENGINE_PATH_STRING = SDKVerify.context.getFilesDir().getAbsolutePath() + File.separator + INTERNAL_PATH_OF_ENGINE;

        // 라이브러리 키가 존재하는 경로
        KEY_FILE_PATH = tmpENGINE_PATH_STRING + KEY_FILE_NAME;

        // 엔진 매니저 경로
        String ENGINE_MANAGER_PATH = getEngineManagerPath(context);

        // 시그니처 파일 경로 (keylib와 같은 저장소)
        ENGINE_MANAGER_SIG_PATH = tmpENGINE_PATH_STRING + ENGINE_MANAGER_SIG_NAME;

        // 코디코드 파일 경로
        String CODE_PROD_PATH = tmpENGINE_PATH_STRING + CODE_PROD_NAME;

        // V3 엔진 경로
        String AV_LIB_PATH = tmpENGINE_PATH_STRING + AV_LIB_NAME;

        // RC 엔진 경로
        String RC_LIB_PATH = tmpENGINE_PATH_STRING + RC_LIB_NAME;

        // V3 엔진 업데이트 라이브러리
        String UP_LIB_PATH = tmpENGINE_PATH_STRING + UP_LIB_NAME;

        // RC, AV 엔진 룰 sig 정보
        String RULE_SIG_FILE_PATH = tmpENGINE_PATH_STRING + RULE_SIG_FILE_NAME;
        String RULE_SIG_FILE_PATH2 = tmpENGINE_PATH_STRING + RULE_SIG_FILE_NAME2;

        // V3 엔진 룰
        String RULE_NAME_FILE_PATH = tmpENGINE_PATH_STRING + RULE_NAME_FILE_NAME;

        // RC 엔진 룰
        String RC_RULE_FILE_PATH = tmpENGINE_PATH_STRING + RC_RULE_2_FILE_NAME;

        // Each array groups the files that one SDK stage needs checked. The engine manager entry
        // can be null when the class loader lookup fails.
        SDK_INIT_FILES = new String[] {ENGINE_MANAGER_PATH, CODE_PROD_PATH};
        GET_UP_ENGINE_FILES = new String[] {UP_LIB_PATH};
        GET_AV_ENGINE_FILES = new String[] {AV_LIB_PATH, RULE_NAME_FILE_PATH};
        GET_AV_ENGINE_SIG_FILES = new String[] {RULE_SIG_FILE_PATH, RULE_SIG_FILE_PATH2};
        GET_RC_ENGINE_FILES = new String[] {RC_LIB_PATH, RC_RULE_FILE_PATH};
        ABI = abi;
    }

    /**
     * A null list passes without any check. Otherwise each step runs in order: refresh the assets,
     * read the key file, build key A and then key B (B needs the key file and key A), check the
     * key file itself, then check each listed file. Any exception makes the result false.
     */
    public boolean verifyFiles(final String[] libPaths) {
        if (null == libPaths)
            return true;

        // ret starts as the result of parseKeyFile and is overwritten only inside the loop. So a
        // list whose entries all contain the key file name returns that parse result as it is.
        boolean ret = false;
        try {
            copyKeyFile();
            copyEngineManagerSigFile();

            ret = parseKeyFile();

            publicKeyA = getPublicKeyA(KeyTable.keyWords);

            publicKeyB = getPublicKeyB();

            if (null == publicKeyA || null == publicKeyB)
               return false;

            verifier = Signature.getInstance("SHA256withRSA");
            if (verifier == null)
               return false;

            if (verify(KEY_FILE_PATH) == false)
               return false;

            // The first failing file stops the loop. For example, {engine manager, code.prod}
            // passes only if both verify.
            for (String lib : libPaths) {
                // keylib는 이미 확인을 했으므로 다시 체크하지 않는다.
                if (!lib.contains(KEY_FILE_NAME)) {
                    if (!verify(lib)) {
                        ret = false;
                        break;
                    }
                    ret = true;
                }
            }
        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "fail to verifyFiles" + t.toString());
           return false;
        }

        return ret;
    }

    /**
     * Gives the position where the signature trailer starts, which is also the number of bytes
     * covered by the signature. It returns -1 when the file is missing or its trailer type or
     * header fails the checks in getSigInfo.
     */
    public int getSignatureStartOffset(String filePath) {
        if (SDKUtils.isEmptyString(filePath)) throw new IllegalArgumentException("filePath cannot be empty.");

        File file = new File(filePath);
        int fileSize;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            fileSize = (int) file.length();

            SigInfo sigInfo = getSigInfo(raf, fileSize);
            if (null == sigInfo)
                return -1;

            return getHeaderPos(raf, fileSize);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Reads the file from the trailer start to its end. For a 10,000-byte file whose last four
     * bytes hold 280, the offset is 9,720 and the result is the 280 trailer bytes. It returns null
     * when no valid trailer is found or the read falls short.
     */
    public byte[] getSignedData(String filePath) {
        if (SDKUtils.isEmptyString(filePath)) throw new IllegalArgumentException("path cannot be empty.");

        InputStream is = null;
        byte[] ret = null;

        try {
            int offset = getSignatureStartOffset(filePath);
            if (offset < 0)
                return null;

            is = new FileInputStream(filePath);

            // Nothing has been read from the fresh stream yet, so available() covers the whole
            // file, and subtracting the offset leaves only the bytes after it.
            int signedDataSize = is.available() - offset;

            if (is.skip(offset) != offset)
                throw new IOException("Cannot skip offset: " + offset);

            byte[] tmp = new byte[signedDataSize];
            if (is.read(tmp, 0, signedDataSize) < signedDataSize) {
                return null;
            }

            ret = tmp;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            SDKUtils.close(is);
        }

        return ret;
    }

    /**
     * Checks one file against its signature. The result is logged in the finally block on every
     * path, including early returns and exceptions.
     */
    private boolean verify(final String srcFile) {
        boolean verifyOk = false;
        try {

            // A code.prod file shorter than 256 bytes passes without any signature check.
            if (srcFile.contains(CODE_PROD_NAME)) {
                File file = new File(srcFile);
                long filesize = file.length();

                if (filesize < 256) {
                    verifyOk = true;
                    return true;
                }
            }

            // 권한 체크를 위한 sig 파일 공개키 선택
            if (srcFile.contains(CODE_PROD_NAME)  ||
                srcFile.contains(ENGINE_MANAGER_LIB_NAME) ||
                srcFile.contains(AV_LIB_NAME)   ||
                srcFile.contains(RC_LIB_NAME)   ||
                srcFile.contains(UP_LIB_NAME)) {
                // initVerify must come before the parse call below, because that call feeds the
                // signed bytes into the same verifier.
                verifier.initVerify(publicKeyA );
            } else {
                verifier.initVerify(publicKeyB );
            }

            // 엔진매니저는 별도 서명 파일에서 sig 정보를 얻고
            // 나머지는 파일 끝에 붙은 서명에서 얻는다
            SigInfo sigInfo = srcFile.contains(ENGINE_MANAGER_LIB_NAME) ? parseSigInfoForEngineManager(srcFile) : parseSigInfo(srcFile);
            if (null == sigInfo) return false;

            verifyOk = verifier.verify(sigInfo.signature);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            final String strSuccessOrFailure = verifyOk ? " success" : " failure";
            SDKLogger.normalLog(TAG, srcFile + "'s integrity check" + strSuccessOrFailure);
        }
        return verifyOk;
    }

    /**
     * Replaces the local key file only when the asset's recorded mtime is newer than the file on
     * disk. A missing local file reports 0 from lastModified, so it is always copied. A nonzero
     * copy result becomes an IOException.
     */
    private void copyKeyFile() throws IOException {
        File file = new File(KEY_FILE_PATH);

        long mtime = EngineMeta.getFileMtime(INTERNAL_PATH_OF_ENGINE + KEY_FILE_NAME);
        if (mtime > file.lastModified()) {
            file.delete();
            if (SDKUtils.copyFromAsset(context, INTERNAL_PATH_OF_ENGINE + KEY_FILE_NAME, KEY_FILE_PATH, mtime) != 0)
                throw new IOException("Cannot copy keyfile from assets.");
        }
    }

    // 엔진 매니저 시그니쳐 파일 복사해둠
    private void copyEngineManagerSigFile() {
        // The signature asset is kept per ABI, for example under the engine folder plus the ABI
        // name, and is copied on every call to one fixed place next to the key file.
        String src = INTERNAL_PATH_OF_ENGINE + ABI + File.separator + ENGINE_MANAGER_SIG_NAME;
        String target = ENGINE_MANAGER_SIG_PATH;

        try {
            String engineManagerSigFile = src;

            long mtime = EngineMeta.getFileMtime(engineManagerSigFile);

            SDKUtils.copyFromAsset(context, engineManagerSigFile, target, mtime);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("libEngineManager signature copy failed", e);
        }
    }

    /**
     * Takes the trailer from the separate signature file but feeds the verifier with the library
     * bytes themselves, which come either from a plain file or from an entry inside an APK.
     */
    private SigInfo parseSigInfoForEngineManager(final String srcFile) throws IOException, SignatureException {

        SigInfo sigInfo = null;

        File file = null;
        RandomAccessFile raf = null;

        try {
            file = new File(ENGINE_MANAGER_SIG_PATH);
            raf = new RandomAccessFile(file, "r");
            int fileSize = (int)file.length();

            sigInfo = getSigInfo(raf, fileSize);
            if (null == sigInfo) {
                return null;
            }

            if (srcFile.contains(".apk!")) {
                updateVerifierForSplitConfigureApk(srcFile);
            } else {
                updateVerifier(srcFile);
            }

        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "parse Signature Info error." + t.toString());
            throw t;
        } finally {

            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sigInfo;
    }

    /**
     * Handles a library stored inside an APK. Cutting the path at indexOf(".apk!") + 4 keeps the
     * ".apk" suffix, so "/x/split_config.apk!/lib/abi/libEngineManager.so" opens
     * "/x/split_config.apk". The first entry whose name contains the library name is fed to the
     * verifier in full.
     */
    private void updateVerifierForSplitConfigureApk(final String path) throws IOException, SignatureException {
        ZipFile zipFile = null;
        InputStream in = null;
        try {
            int apkEndIndex = path.indexOf(".apk!");
            String apkPath = path.substring(0, apkEndIndex + 4);
            SDKLogger.debugLog(TAG, "libEngineMnanager.so'path in split apk : " + apkPath);

            zipFile = new ZipFile(apkPath);
            String searchItemName = "libEngineManager.so";
            Enumeration<? extends ZipEntry> e = zipFile.entries();

            ZipEntry libEntry = null;
            while (e.hasMoreElements()) {
                libEntry = (ZipEntry) e.nextElement();
                if (libEntry.getName().contains(searchItemName)) {
                    SDKLogger.debugLog(TAG, "succeed to find libEngineManager.so : " + libEntry.getName());
                    in = zipFile.getInputStream(libEntry);
                    break;
                }
            }

            // libEntry holds the last entry looked at even when none matched, so in being null is
            // what shows the library was not found.
            if (libEntry == null || in == null) {
                throw new FileNotFoundException(searchItemName + " not found in " + path);
            }

            byte[] b = new byte[1024];
            int readSize = 0;
            int total = 0;
            // getSize gives the uncompressed size of the entry, so the loop stops after the whole
            // library has been fed.
            int fileSize = (int) libEntry.getSize();
            while (total < fileSize) {
                readSize = in.read(b);
                total += readSize;
                verifier.update(b, 0, readSize);
            }

            SDKLogger.debugLog(TAG, "update Verifier for : " + path);
        } catch (Throwable t) {
            throw t;
        } finally {
            SDKUtils.close(in);
            if (null != zipFile) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Feeds every byte of the file into the verifier in 1024-byte reads. Errors are only printed,
     * so a failed read shows up later as a failed signature check.
     */
    private void updateVerifier(final String path) {
        InputStream in = null;
        try {
            File file = new File(path);
            in = new FileInputStream(file);

            byte[] b = new byte[1024];
            int readSize = 0;
            int total = 0;
            int fileSize = (int) file.length();
            while (total < fileSize) {
                readSize = in.read(b);
                total += readSize;
                verifier.update(b, 0, readSize);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Validates the trailer first and then feeds everything before it to the verifier, so the
     * signature covers the body of the file but not the trailer.
     */
    private SigInfo parseSigInfo(final String srcFile) throws IOException, SignatureException {

        SigInfo sigInfo = null;

        File file = null;
        RandomAccessFile raf = null;

        try {
            file = new File(srcFile);
            raf = new RandomAccessFile(file, "r");
            int fileSize = (int)file.length();

            sigInfo = getSigInfo(raf, fileSize);
            if (null == sigInfo) {
                return null;
            }

            final int BUFFER_SIZE = 1024;
            byte[] b = new byte[BUFFER_SIZE];
            int readSize = 0;
            int total = 0;
            int cert_pos = 0;
            cert_pos = getHeaderPos(raf, fileSize);

            // Reads in chunks of up to 1024 bytes and shortens the last one so that it never
            // crosses into the trailer. For cert_pos 2500, the reads are 1024, 1024 and 452 bytes.
            while (total < cert_pos) {
                raf.seek(total);
                if (cert_pos - total < BUFFER_SIZE)
                    readSize = raf.read(b, 0, cert_pos - total);
                else
                    readSize = raf.read(b, 0, BUFFER_SIZE);
                total += readSize;
                verifier.update(b, 0, readSize);
            }
        } catch (Throwable t) {
            SDKLogger.normalLog(TAG, "parse Signature Info error." + t.toString());
            throw t;
        } finally {

            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sigInfo;
    }

    /**
     * Walks backwards from the end of the file: it skips the 4-byte length, reads the type (which
     * must be 1), then the 256-byte signature, then the 16-byte header. For a 10,000-byte file
     * these start at 9,996, 9,992, 9,736 and 9,720. Any read error or bad field gives null.
     */
    private SigInfo getSigInfo(RandomAccessFile filPtr, int fileSize) {
        try {
            SigInfo sigInfo = new SigInfo();

            int pos = fileSize - CERT_LENGTH_SIZE;

            byte[] certHeaderLengthBytes = new byte[CERT_LENGTH_SIZE];
            filPtr.seek(pos);
            filPtr.read(certHeaderLengthBytes, 0, CERT_LENGTH_SIZE);

            byte[] certTypeBytes = new byte[CERT_TYPE_SIZE];
            filPtr.seek(pos -= CERT_TYPE_SIZE);
            filPtr.read(certTypeBytes, 0, CERT_TYPE_SIZE);
            int certType = byteArrayToInt(certTypeBytes, 0);
            if (1 != certType) throw new InvalidDataException("Invalid cert type");

            sigInfo.signature = new byte[256];
            filPtr.seek(pos -= sigInfo.signature.length);
            filPtr.read(sigInfo.signature, 0, sigInfo.signature.length);

            byte[] header = new byte[CERT_HEADER_SIZE];
            filPtr.seek(pos -= CERT_HEADER_SIZE);
            filPtr.read(header, 0, CERT_HEADER_SIZE);

            // 헤더: 연, 월, 일, 일련번호
            sigInfo.year = byteArrayToInt(header, 0);
            sigInfo.month = byteArrayToInt(header, 4);
            sigInfo.day = byteArrayToInt(header, 8);
            sigInfo.serial = byteArrayToInt(header, 12);

            // 헤더 검증
            if (!isValidCertHeader(sigInfo))
               sigInfo = null;

            return sigInfo;
        } catch (Exception t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the trailer length from the last four bytes and subtracts it from the file size. For
     * example, 10,000 and 280 give 9,720.
     */
    private int getHeaderPos(RandomAccessFile filPtr, int fileSize) {
        int pos = 0;
        byte[] certHeaderLengthBytes = new byte[CERT_LENGTH_SIZE];
        int certHeaderLength = 0;
        try {
            filPtr.seek(fileSize - CERT_LENGTH_SIZE);
            filPtr.read(certHeaderLengthBytes, 0, CERT_LENGTH_SIZE);
            certHeaderLength = byteArrayToInt(certHeaderLengthBytes, 0);
            pos = fileSize - certHeaderLength;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
        return pos;
    }

    /**
     * Checks only the ranges of the header fields. Month must be 1 to 12, day 1 to 31 and serial 0
     * to 99, with no calendar check, so day 31 passes for any month.
     */
    private boolean isValidCertHeader(SigInfo certInfo) {
        // check year
        if ((certInfo.year < 2016) || (certInfo.year > 9999))
            return false;

        // check month
        if ((certInfo.month < 1) || (certInfo.month > 12))
            return false;

        // check day
        if ((certInfo.day < 1) || (certInfo.day > 31))
            return false;

        // check serial
        if ((certInfo.serial < 0) || (certInfo.serial > 99))
            return false;

        return true;
    }

    /**
     * Builds key A from the int table with exponent 65537, each int giving four big-endian modulus
     * bytes. The result is cached, and it is null on failure.
     */
    private PublicKey getPublicKeyA(int[] intModulus) {
        if (null != publicKeyA)
           return publicKeyA;

        try {
            BigInteger modulus = new BigInteger(1, intArrToByte(intModulus));
            BigInteger publicExponent = new BigInteger("65537");

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKeyA = keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        return publicKeyA;
    }

    /**
     * Rebuilds key B in steps. Key A decrypts the AES blob, whose first 16 bytes are an AES key
     * and whose next 32 bytes are a digest. That AES key decrypts the RSA modulus, and the modulus
     * must match the digest before the key is built with exponent 65537.
     */
    private PublicKey getPublicKeyB() {
        if (null != publicKeyB)
            return publicKeyB;

        byte[] modulus = null;

        try {
           byte[] aesKey = getAESKey(encryptedAESKey);

           // If the decrypted blob is shorter than 48 bytes, copyOfRange pads it with zeros, so
           // the digest comparison fails instead of throwing.
           byte[] keyBytes   = Arrays.copyOfRange(aesKey, 0, AESKEY_LENGTH);
           byte[] digestData = Arrays.copyOfRange(aesKey, AESKEY_LENGTH, AESKEY_LENGTH + SHA256_LENGTH);

           Cipher cipher = Cipher.getInstance("AES");
           cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));

           modulus = cipher.doFinal(encryptedRSAKey);

            // SHA256 check.
            byte[] digestCalValue = Digests.digest(modulus);
            if (!Arrays.equals(digestData, digestCalValue)) {
                SDKLogger.normalLog(TAG, "Fail to verify key file's public key area.");
                throw new InvalidKeyException("Fail to verify key file's public key area.");
            }

            SDKLogger.normalLog(TAG, "key file's public key area verified successfully.");
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        try {
            BigInteger pubModulus = new BigInteger(1, modulus);
            BigInteger publicExponent = new BigInteger("65537");

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(pubModulus, publicExponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKeyB = keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        return publicKeyB;
    }

    /**
     * Decodes four bytes as a little-endian int, so {0x01,0,0,0} becomes 1. It returns 0 for a
     * null array and -1 when start is not a multiple of 4.
     */
    private int byteArrayToInt(byte[] arr, int start)
    {
        if (null == arr)
            return 0;

        if (start % 4 != 0)
            return -1;

        int flag0= (((int)arr[start+3] & 0xff) << 24);
        int flag1= (((int)arr[start+2] & 0xff) << 16);
        int flag2= (((int)arr[start+1] & 0xff) << 8);
        int flag3= (((int)arr[start] & 0xff) );

        int n = flag0 | flag1 | flag2 | flag3;

        return n;
    }

    /**
     * The reverse of byteArrayToInt: 0x01020304 becomes {0x04,0x03,0x02,0x01}.
     */
    private byte[] intToByte(int n)
    {
        byte[] res = new byte[4];

        res[3] = (byte)(n >>> 24);
        res[2] = (byte)(n >>> 16);
        res[1] = (byte)(n >>>  8);
        res[0] = (byte) n;

        return res;
    }

    /**
     * Unlike the helpers above, this one writes each int big-endian, so {0x0A0B0C0D} becomes 0A 0B
     * 0C 0D. The output is always four times the input length.
     */
    private byte[] intArrToByte(int[] intArr)
    {
        if (null == intArr)
            return null;

        byte[] dst = new byte[intArr.length << 2];

        for (int i = 0; i < intArr.length; i++ ) {
            int index  = i << 2;

            int ch1 = intArr[i]>>>24 & 0xff;
            int ch2 = intArr[i]>>>16 & 0xff;
            int ch3 = intArr[i]>>>8  & 0xff;
            int ch4 = intArr[i]      & 0xff;

            dst[index] = (byte)ch1;
            dst[index+1] = (byte)ch2;
            dst[index+2] = (byte)ch3;
            dst[index+3] = (byte)ch4;
        }

        return dst;
    }

    /**
     * The key file starts with a 4-byte little-endian length and that many bytes of encrypted
     * modulus, followed by a section count. Each section has a 12-byte header, with its type at
     * offset 0 and its length at offset 8. The first type-1 section becomes the encrypted AES key,
     * and other sections are skipped.
     */
    private boolean parseKeyFile() {
        InputStream is = null;
        int keyLength;
        byte[] key;
        int len;

        try {
            is = new FileInputStream(KEY_FILE_PATH);

            // RSA public key
            byte[] rsaKeyLengthArr = new byte[4];
            len = 0;
            if ((len = is.read(rsaKeyLengthArr, 0, 4)) != 4) { return false; }

            keyLength = byteArrayToInt(rsaKeyLengthArr, 0);
            key = new byte[keyLength];
            if ((len = is.read(key, 0, keyLength)) != keyLength) { return false; }
            encryptedRSAKey = key;

            // section infomation
            byte[] sectionCount = new byte[4];
            if ((len = is.read(sectionCount, 0, 4)) != 4) { return false; }
            byte[] sectionHeader = new byte[12];
            int    sectionType, sectionLength;

            for (int i = 0, count = byteArrayToInt(sectionCount, 0); i < count; i++) {
                if ((len = is.read(sectionHeader, 0, 12)) != 12) { return false; }

                sectionType   = byteArrayToInt(sectionHeader, 0);
                sectionLength = byteArrayToInt(sectionHeader, 8);
                if (1 == sectionType) {
                    key = new byte[sectionLength];
                    if ((len = is.read(key, 0, sectionLength)) != sectionLength) { return false; }
                    encryptedAESKey = key;
                    return true;
                } else {
                    if (is.skip((long) sectionLength) != (long) sectionLength) { return false; };
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        } finally {
            if (null != is)
                try { is.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        // It also returns true when no type-1 section exists, in which case encryptedAESKey keeps
        // whatever value it had before.
        return true;
    }

    /**
     * Decrypts with the public key A, which recovers data that was encrypted with the matching
     * private key. It returns null on any failure, and getPublicKeyB then fails and returns null.
     */
    private byte[] getAESKey(byte[] encryptedAESKey) {
       try {
           publicKeyA = getPublicKeyA(KeyTable.keyWords);

           Cipher cipher = Cipher.getInstance("RSA");
           cipher.init(Cipher.DECRYPT_MODE, publicKeyA);

           return cipher.doFinal(encryptedAESKey);
       } catch (Throwable t) {
           t.printStackTrace();
       }

       return null;
    }
}
