/*
 * Tracks SDK commands as empty marker files in a command history directory. Each file name is 32
 * digits that encode the request time, command type, command ID, process ID and thread ID.
 * createCommand builds a CommandInfo, counts it in static counters and creates its file;
 * removeCommand undoes the count and deletes the file. Each created command therefore needs
 * exactly one matching removal to keep the counts right. Virtual commands are counted but never
 * touch the disk, and silent commands are counted but do not make hasActiveCommands true.
 */
package com.telsarix.enginesdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SDKCommandManager {

    /**
     * Exactly 32 digits: a 15-digit timestamp, 1 type digit, 4 ID digits, 6 process digits and 6
     * thread digits.
     */
    private static final Pattern commandNamePattern = Pattern.compile("[0-9]{15}[0-9]{1}[0-9]{4}[0-9]{6}[0-9]{6}");
    /**
     * Substring offsets into the name: the type is at 15, the ID at 16 to 19, the process ID at 20
     * to 25, and the thread ID runs from 26 to the end.
     */
    private static final int dateLength = "yyMMddHHmmssSSS".length();
    private static final int commandTypeEnd = dateLength + 1;
    private static final int commandIdEnd = commandTypeEnd + 4;
    private static final int processIdEnd = commandIdEnd + 6;

    /**
     * Accepts only entries that are not directories and whose whole name matches the 32-digit
     * pattern.
     */
    static final FilenameFilter commandFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File(dir.getAbsolutePath() + File.separator + filename);

            if (file.isDirectory()) {
                return false;
            }

            Matcher matcher = commandNamePattern.matcher(filename);
            return matcher.matches();
        }
    };

    private String commandHistoryPath;

    /**
     * Reads the history path from the context once; construction fails when SDKUtils.isEmptyString
     * judges that path empty.
     */
    protected SDKCommandManager(SDKContext context) {
        commandHistoryPath = context.getCommandHistoryPath();

        if (SDKUtils.isEmptyString(commandHistoryPath)) {
            throw new IllegalArgumentException("Commnad history path cannot be null or emtpy.");
        }
    }

    /**
     * Returns null instead of throwing when the file is missing, is a directory or has a malformed
     * name.
     */
    protected static CommandInfo loadCommandInfo(File file) {
        CommandInfo commandInfo = null;

        try {
            commandInfo = new CommandInfo(file);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return commandInfo;
    }

    /**
     * Parses a bare name with no file system check; it returns null for malformed names, and the
     * result carries no file path.
     */
    protected static CommandInfo loadCommandInfo(String historyFileName) {
        CommandInfo commandInfo = null;

        try {
            commandInfo = new CommandInfo(historyFileName);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return commandInfo;
    }

    public CommandInfo createCommand(int commandID) {
        return createCommand(commandID, commandHistoryPath);
    }

    public CommandInfo createCommand(int commandID, int commandType) {
        return createCommand(commandID, commandHistoryPath, commandType);
    }

    public boolean deleteCommand(CommandInfo commandInfo) {
        return removeCommand(commandInfo);
    }

    public static CommandInfo createCommand(int commandID, String commandHistoryPath) {
        return createCommand(commandID, commandHistoryPath, COMMAND_TYPE.DEFAULT);
    }

    @SymIndex.STIndex(index = 125)
    public static CommandInfo createCommand(int commandID, String commandHistoryPath, int commandType) {
        beginCommand(commandType);

        CommandInfo commandInfo = new CommandInfo(commandID, commandHistoryPath, commandType);

        if (COMMAND_TYPE.VIRTUAL == commandType) {
            return commandInfo;
        }

        try {
            File commandFile = new File(commandInfo.logFile);
            File commandPath = commandFile.getParentFile();

            // A plain file standing where the history directory should be is deleted so the
            // directory can be created in its place.
            if (commandPath.isFile()) {
                if (!commandPath.delete()) {
                    throw new IOException(commandPath + " is not a directory and cannot delete.");
                }
            }

            if (!commandPath.exists()) {
                commandPath.mkdirs();
            }

            if (!commandPath.isDirectory()) {
                throw new IOException(commandPath + " cannot be created.");
            }

            commandFile.createNewFile();
            return commandInfo;
        } catch (Throwable throwable) {
            endCommand(commandType);
            throwable.printStackTrace();

            return null;
        }
    }

    @SymIndex.STIndex(index = 126)
    public static boolean removeCommand(CommandInfo commandInfo) {
        if (null == commandInfo) {
            return false;
        }

        endCommand(commandInfo.commandType);

        /**
         * 가상커맨드인 경우에는 곧바로 리턴
         */
        if (COMMAND_TYPE.VIRTUAL == commandInfo.commandType) {
            return true;
        }

        File commandFile = new File(commandInfo.logFile);

        if (!commandFile.exists()) {
            return false;
        }

        return commandFile.delete();
    }

    /**
     * Returns the name of whichever entry listFiles yields first, with no order guaranteed by the
     * platform. Returns null if the path is missing, is not a directory, is empty or fails.
     */
    static String firstFileName(String path) {
        try {
            File targetFile = new File(path);

            if (!targetFile.exists()) {
                return null;
            }

            File[] files = targetFile.listFiles();

            if (null == files) {
                return null;
            }

            if (files.length > 0) {
                return files[0].getName();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the directory if needed, deletes its direct entries, then creates an empty file
     * named after the current process ID, returning whether that file was created. A non-empty
     * subdirectory cannot be deleted and stays in place without an error.
     */
    static boolean claimDirectory(String path) {
        try {
            File directory = new File(path);

            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    return false;
                }
            }

            File[] childFiles = directory.listFiles();

            if (null != childFiles) {
                for (File childFile : childFiles) {
                    childFile.delete();
                }
            }

            String pidFileName = path + File.separator + android.os.Process.myPid();

            return new File(pidFileName).createNewFile();
        } catch(Throwable throwable) {
            throwable.printStackTrace();
        }

        return false;
    }

    /**
     * Stored as the single type digit of a command file name, so a type must stay between 0 and 9.
     */
    public static class COMMAND_TYPE {
        public static final int DEFAULT = 0;
        public static final int SILENT  = 1;
        public static final int VIRTUAL = 2;
    }

    /**
     * Shared by all threads and guarded by the class lock through the synchronized methods below.
     */
    private static int pendingCount = 0;
    private static int silentCount = 0;

    /**
     * True while some non-silent command is outstanding: with 3 pending and 2 silent the
     * difference is 1, so it returns true.
     */
    public static synchronized boolean hasActiveCommands() {
        return ((pendingCount - silentCount) > 0);
    }

    private static synchronized void beginCommand(int commandType) {
        ++pendingCount;

        if (COMMAND_TYPE.SILENT == commandType) {
            ++silentCount;
        }
    }

    private static synchronized void endCommand(int commandType) {
        --pendingCount;

        if (COMMAND_TYPE.SILENT == commandType) {
            --silentCount;
        }
    }

    /**
     * Describes one command, either parsed from its file name or about to be written into one;
     * logFile is null when built from a bare name.
     */
    public static class CommandInfo {
        final int commandType;
        final int commandID;
        final String requestDate;
        final int threadID;
        final int processID;
        final long requestTime;

        private final String logFile;

        CommandInfo(int commandID, String commandHistoryPath, int commandType) {
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
            this.commandType = commandType;
            this.commandID = commandID;
            // requestTime is parsed back from the formatted string so it has the same millisecond
            // precision and default time zone as times read from existing file names.
            this.requestDate = format.format(new Date());
            this.threadID = android.os.Process.myTid();
            this.processID = android.os.Process.myPid();

            try {
                this.requestTime = format.parse(requestDate).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid Command file name format.");
            }

            // The padded widths must hold each value for the name to parse back: command ID 42
            // becomes 0042 and process 1234 becomes 001234. An ID above 9999 or any negative value
            // gives a name that fails the pattern.
            logFile = commandHistoryPath + File.separator + requestDate +
                    String.format(Locale.US, "%01d", this.commandType) +
                    String.format(Locale.US, "%04d", this.commandID) +
                    String.format(Locale.US, "%06d", this.processID) +
                    String.format(Locale.US, "%06d", this.threadID);
        }

        CommandInfo(File commandFile) throws FileNotFoundException {
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);

            if (!commandFile.exists()) {
                throw new FileNotFoundException(commandFile.getAbsolutePath() + " does not exist.");
            }

            if (commandFile.isDirectory()) {
                throw new IllegalArgumentException("Command file cannot be directory.");
            }

            String commandName = commandFile.getName();

            Matcher matcher = commandNamePattern.matcher(commandName);

            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid Command file name format.");
            }

            // The pattern match guarantees these fixed offsets land on digit fields. The date is
            // parsed leniently by default, so out-of-range fields roll over rather than fail.
            requestDate = commandName.substring(0, dateLength);
            commandType = Integer.parseInt(commandName.substring(dateLength, commandTypeEnd));
            commandID = Integer.parseInt(commandName.substring(commandTypeEnd, commandIdEnd));
            processID = Integer.parseInt(commandName.substring(commandIdEnd, processIdEnd));
            threadID = Integer.parseInt(commandName.substring(processIdEnd));

            try {
                this.requestTime = format.parse(requestDate).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid Command file time format.");
            }

            logFile = commandFile.getAbsolutePath();
        }

        CommandInfo(String commandName) {
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);

            Matcher matcher = commandNamePattern.matcher(commandName);

            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid Command file name format.");
            }

            requestDate = commandName.substring(0, dateLength);
            commandType = Integer.parseInt(commandName.substring(dateLength, commandTypeEnd));
            commandID = Integer.parseInt(commandName.substring(commandTypeEnd, commandIdEnd));
            processID = Integer.parseInt(commandName.substring(commandIdEnd, processIdEnd));
            threadID = Integer.parseInt(commandName.substring(processIdEnd));
            try {
                requestTime = format.parse(requestDate).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid Command file time format.");
            }
            logFile = null;
        }
    }
}
