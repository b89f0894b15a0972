package jskey.js;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* @Package jskey.js
* @Description: 压缩Javascript
*/

public class TrimScript {

    public static void main(String[] args) {

        String iChar = "UTF-8", oChar = "UTF-8", fromPath = "", toPath = "";
        iChar = args.length > 0 ? args[0] : "UTF-8";
        oChar = args.length > 1 ? args[1] : "UTF-8";
        // Backslashes become "/" so the separator checks and joins below see one form.
        fromPath = args.length > 2 ? args[2].replaceAll("\\\\", "/") : "";
        toPath = args.length > 3 ? args[3].replaceAll("\\\\", "/") : "";
        // A trailing "/" lets the folder be joined directly to a file name later.
        if (fromPath.length() > 0 && fromPath.substring(fromPath.length()-1).equals("/")==false) {
        	fromPath += "/";
		}
        if (toPath.length() > 0 && toPath.substring(toPath.length()-1).equals("/")==false) {
        	toPath += "/";
		}
        doTrim(iChar, oChar, fromPath, toPath, true);

    }

    /**
     * @param iChar
     * @param oChar
     * @param fromPath
     * @param toPath
     * @param isErrLog
     * @Method: doTrim
     * @Return: void
     * @Description: 压缩Javascript方法
     */
    public static void doTrim(String iChar, String oChar,
            String fromPath, String toPath, boolean isErrLog) {

    	// Paths starting with "./" are resolved against the working directory; any other path is
    	// used as given.
    	String currFromPath = System.getProperty("user.dir") + "/", miniDir = currFromPath;
        if (fromPath.length() > 0) {
			currFromPath = fromPath.startsWith("./") ? currFromPath + fromPath : fromPath;
		}
		if (toPath.length() > 0) {
			miniDir = toPath.startsWith("./") ? miniDir + toPath : toPath;
		}

		File file = new File(currFromPath);
		File miniFile = new File(miniDir);

		// source and target are the same directory: write into a "mini" subdirectory instead
		if (file.getPath().equals(miniFile.getPath())) {
			 miniDir = currFromPath + "/mini/";
			 miniFile = new File(miniDir);
		}

		if (!miniDir.endsWith("/")) { miniDir += "/"; }
		if (!miniFile.exists()) { miniFile.mkdirs(); }

		File[] files = file.listFiles();
		List<File> fileList = new ArrayList<File>();

		String _fname = "";
		for (File f : files) {
			_fname = f.getName();
			// Skips files ending in "-mini.js", so those are never compressed again.
			if (_fname.endsWith(".js") && !_fname.endsWith("-mini.js")) {
				fileList.add(f);
			}
		}

		String content = "", errorLog = "";

		for (File f : fileList) {
			try {
				content = compress(readFile(f, iChar));
				if (!writeFile(miniDir + f.getName(), content, oChar, true)) {
					throw new IOException(f.getName());
				}
			} catch (Exception e) {
				// A failed file is logged and the loop goes on with the rest.
				errorLog += f.getName() + "压缩异常\n";
			}
		}

		// The log file is written only when at least one file failed.
		if(isErrLog == true && errorLog.length() > 0){
			writeFile(miniDir+"errlog.log", errorLog, "UTF-8", true);
		}

    }


    /**
     * @param content
     * @return
     * @Method: compress
     * @Return: String
     * @Description: 压缩脚本内容
     */
    public static String compress(String content) {
    	    // String literals are parked first, so that no rule below changes their text; comments are
    	    // matched here too, only so that a quote inside a comment is not taken for a string.
    	    List<String> strings = new ArrayList<String>();
    	    // A literal ends at the first quote that is not escaped, i.e. after an even run of backslashes.
    	    Matcher literal = Pattern.compile("//.*|/\\*[\\s\\S]*?\\*/|\"[^\\n]*?(?<!\\\\)(\\\\\\\\)*\""
    	    		+ "|'[^\\n]*?(?<!\\\\)(\\\\\\\\)*'|`[\\s\\S]*?(?<!\\\\)(\\\\\\\\)*`").matcher(content);
    	    StringBuffer parked = new StringBuffer();
    	    while (literal.find()) {
    	    	String text = literal.group();
    	    	if (!text.startsWith("/")) {
    	    		strings.add(text);
    	    		text = "{JskeyTrimScriptString" + (strings.size() - 1) + "}";
    	    	}
    	    	literal.appendReplacement(parked, Matcher.quoteReplacement(text));
    	    }
    	    content = literal.appendTail(parked).toString();
    	    // CRLF becomes LF so every later "\n" pattern matches, and each run of three newlines
    	    // is parked in a placeholder that survives the whitespace stripping and comes back as
    	    // one newline at the end.
    	    content = content.replaceAll("\\r\\n", "\n").replaceAll("\t", "").replaceAll("\\n\\n\\n", "{JskeyTrimScriptSpace}");  //兼容性换行符,去除制表符,对空的行识别
    	
    	    content = content.replaceAll("\\/\\*[\\s\\S]*?\\*\\/", "");  //高级正则去除注释
    	    // Only matches a line comment that is followed by a newline or a parked newline run, and
    	    // keeps that newline.
    	    content = content.replaceAll("\\s*//.*?(?=\\n|\\{JskeyTrimScriptSpace\\})", "");  //去除单行注释
    	    // A newline between two statements that may have no semicolon is parked as well, so it stays.
    	    content = content.replaceAll("(?<=[\\w$)\\]}])(?<!Space\\})\\s*\\n\\s*(?=[\\w$])", "{JskeyTrimScriptSpace}");
    	    // Any run of two or more whitespace characters, newlines included, becomes one space;
    	    // a lone newline stays until all newlines are removed below.
    	    content = content.replaceAll("\\s{2,}", " ");  //清除多余空格
    	    content = content.replaceAll("\\s*\\=\\s*", "=");  //symbol
    	    content = content.replaceAll("\\s*\\<\\s*", "<");
    	    content = content.replaceAll("\\s*\\>\\s*", ">");
    	    content = content.replaceAll("\\s*\\+\\s*", "+");
    	    content = content.replaceAll("\\s*\\-\\s*", "-");
    	    content = content.replaceAll("\\s*\\(\\s*", "(");
    	    content = content.replaceAll("\\s*\\)\\s*", ")");
    	    content = content.replaceAll("\\s*\\}\\s*", "}");
    	    content = content.replaceAll("\\s*\\{\\s*", "{");
    	    content = content.replaceAll("\\s*\\]\\s*", "]");
    	    content = content.replaceAll("\\s*\\[\\s*", "[");
    	    content = content.replaceAll("\\s*\\:\\s*", ":");
    	    content = content.replaceAll("\\s*\\,\\s*", ",");
    	    content = content.replaceAll("\\s*\\;\\s*", ";");
    	    content = content.replaceAll("\\s*\\&\\&\\s*", "&&");
    	    content = content.replaceAll("\\s*\\|\\|\\s*", "||");
    	    // Must come after the symbol rules, which rely on the newline still being there as
    	    // whitespace.
    	    content = content.replaceAll("\\n", "");  //去掉所有换行
    	    // Restores the parked newlines, e.g. "a;\n\n\nb" ends as "a;\nb".
    	    content = content.replaceAll("\\{JskeyTrimScriptSpace\\}", "\n");
    	    // Puts the parked string literals back unchanged.
    	    Matcher parkedString = Pattern.compile("\\{JskeyTrimScriptString(\\d+)\\}").matcher(content);
    	    StringBuffer restored = new StringBuffer();
    	    while (parkedString.find()) {
    	    	parkedString.appendReplacement(restored, Matcher.quoteReplacement(strings.get(Integer.parseInt(parkedString.group(1)))));
    	    }
    	    content = parkedString.appendTail(restored).toString();
        return content;
    }

    /**
     * @param str
     * @param charset
     * @return
     * @Method: StringToInputStream
     * @Return: InputStream
     * @Description: String转InputStream
     */
    public static InputStream StringToInputStream(String str, String charset) {

        // Stays null when the charset cannot encode.
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(str.getBytes(charset));
        } catch (Exception ex) {
        }

        return is;

    }

    /**
     * @param is
     * @Method: InputStreamToString
     * @Return: String
     * @Description: InputStream转String
     */
    public static String InputStreamToString(InputStream is, String charset) {

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is, charset));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = in.readLine()) != null) {
                // Every line gains "\r\n", which compress turns back into "\n".
                sb.append(line + "\r\n");
            }
            in.close();
            return sb.toString();
        } catch (Exception ex) {
            return null;
        }

    }
    
    /**
     * 读取文件内容
     * @param file
     * @return
     */
    public static String readFile(File file, String charset) {
		try {
			// A missing file or a directory reads as "", which still produces an empty output
			// file.
			if (!file.exists() || file.isDirectory()) {
				return "";
			}
			FileInputStream fis = new FileInputStream(file);
   		    String readStr = InputStreamToString(fis, charset);
			fis.close();
			// null when the text cannot be read in the charset, so that doTrim logs the file.
			return readStr;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
    }
    
    /**
     * @param file
     * @param fin
     * @param override
     * @return
     * @Method: writeFile
     * @Return: boolean
     * @Description: 写文件
     */
    public static boolean writeFile(File file, InputStream fin, boolean override) {

        try {
            // With override false, an existing file is left as is and false is returned.
            if (override == false && file.exists()) {
                return false;
            }
            if (file.exists() && file.isDirectory()) {
                return false;
            }
            FileOutputStream fout = new FileOutputStream(file);

            byte[] buffer = new byte[1024 * 4];
            int bytesRead = 0;
            while ((bytesRead = fin.read(buffer)) != -1) {
                fout.write(buffer, 0, bytesRead);
            }

            if (fin != null) {
                fin.close();
            }
            if (fout != null) {
                fout.close();
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

    }

     /**
     * @param fileName
     * @param content
     * @param charset
     * @param override
     * @return
     * @Method: writeFile
     * @Return: boolean
     * @Description: 写文件
     */
     public static boolean writeFile(String fileName, String content, String charset, boolean override) {

         try {
             if (fileName == null || fileName.trim().length() == 0) {
                 return false;
             }
             if (content == null) {
                 content = "";
             }
             File file = new File(fileName);
             return writeFile(file, StringToInputStream(content, charset), override);
         } catch (Exception ex) {
             ex.printStackTrace();
             return false;
         }

     }
    
}
