/*
 * Saves and loads a list of UserID objects with Java serialization, in one file under a folder.
 * ReadUserIdNo reads what WriteUserIdNo wrote only when both get the same path and file. Both
 * methods print any exception and go on. Reading gives a new empty list when the file is absent or
 * cannot be read.
 */
package dev.mxw.utils;

import com.obvotix.ble.mydo.chat.UserID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

//好友uid与聊天编号的列表，序列化保存在 path/file
public class UserIdNoUtils {

    public static void WriteUserIdNo(String path, String file, List<UserID> list) {
        try {
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // new File(folder, file) puts the file inside the folder that the step above created
            // when it was missing.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, file)))) {
                out.writeObject(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static List<UserID> ReadUserIdNo(String path, String file) {
        File f = new File(path, file);
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                // A stored object that is not a List fails this cast and falls to the catch, which
                // leads to an empty list. The element type is not checked here.
                return (List<UserID>) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<UserID>();
    }
}
