// Stand-in for mobile-ffmpeg's FFmpeg: runs the system's ffmpeg command with the same arguments and returns its exit code.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    public static int execute(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (char ch : command.toCharArray()) {
            if (quote != 0) {
                if (ch == quote) quote = 0;
                else arg.append(ch);
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
                inArg = true;
            } else if (Character.isWhitespace(ch)) {
                if (inArg) args.add(arg.toString());
                arg.setLength(0);
                inArg = false;
            } else {
                arg.append(ch);
                inArg = true;
            }
        }
        if (inArg) args.add(arg.toString());
        return execute(args.toArray(new String[0]));
    }

    public static int execute(String[] arguments) {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        for (String a : arguments) cmd.add(a);
        try {
            // Unlike mobile-ffmpeg, which runs its bundled ffmpeg inside the app, this needs an
            // ffmpeg executable on the PATH; when that cannot start, the catch below returns 1.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            int rc = p.waitFor();
            Config.lastCommandOutput = out.toString();
            return rc;
        } catch (Exception e) {
            Config.lastCommandOutput = e.toString();
            return 1;
        }
    }
}
