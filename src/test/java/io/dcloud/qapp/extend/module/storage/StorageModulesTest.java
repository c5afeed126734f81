/*
 * Exercises the storage and file modules of PKG's top page. Storage values land in the app's
 * SharedPreferences, reached through PageManager's page resources. Every answer comes back through
 * a Replies callback as result plus data. Errors carry data.errorCode: 202 for bad or missing
 * params, and 300 for paths that are missing, unresolvable or outside the app's storage. The file
 * tests grant both storage permissions, write real files through AppFileLocator.resolveFile, and
 * check both the replies and the files on disk.
 */
package io.dcloud.qapp.extend.module.storage;

import static org.junit.Assert.*;

import android.Manifest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.extend.module.QuickAppModuleTest;
import io.dcloud.qapp.log.FileUtils;

/** system.storage keeps an app's values; system.file moves, copies, lists, describes and deletes its files under internal://. */
@RunWith(RobolectricTestRunner.class)
public class StorageModulesTest extends QuickAppModuleTest {

    @Test
    public void storageSetsGetsDeletesAndClearsTheAppsValues() {
        // One Replies collects every answer, and each assertion reads last() right after the call
        // it checks. These modules therefore answer before call returns, with no idle needed.
        Replies replies = new Replies();
        call(top(), "system.storage", "set", "{key:'city',value:'北京'}", replies);
        call(top(), "system.storage", "set", "{key:'zip',value:'100000'}", replies);
        call(top(), "system.storage", "get", "{key:'city'}", replies);
        assertEquals(JSON.parseObject("{result:'success',data:'北京'}"), replies.last());
        // The value is read straight from the app's SharedPreferences, showing that set writes
        // there.
        assertEquals("北京", PageManager.getInstance().getPageResources(top()).getSharedPreferences().getString("city", null));

        call(top(), "system.storage", "delete", "{key:'city'}", replies);
        // delete answers with the value it removed.
        assertEquals("北京", replies.last().getString("data"));
        call(top(), "system.storage", "get", "{key:'city'}", replies);
        // A missing key reads back as an empty string, not null or an error.
        assertEquals("", replies.last().getString("data"));
        call(top(), "system.storage", "clear", "{}", replies);
        call(top(), "system.storage", "get", "{key:'zip'}", replies);
        // clear removed zip as well.
        assertEquals("", replies.last().getString("data"));

        call(top(), "system.storage", "set", "{key:'n',value:1}", replies);
        // A non-string value is refused with errorCode 202.
        assertEquals(202, replies.last().getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void fileCopiesListsDescribesMovesAndDeletesUnderInternal() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppFileLocator locator = PageManager.getInstance().getPageResources(top());
        FileUtils.saveStream(new ByteArrayInputStream("abc".getBytes()), locator.resolveFile("internal://files/a.txt"));
        Replies replies = new Replies();

        // A dstUri ending in '/' names a folder. The file keeps its name inside it, copy creates
        // cache/dir itself, and the reply echoes the destination URI.
        call(top(), "system.file", "copy", "{srcUri:'internal://files/a.txt',dstUri:'internal://cache/dir/'}", replies);
        assertEquals(JSON.parseObject("{result:'success',data:'internal://cache/dir/'}"), replies.last());
        assertTrue(new File(locator.getCacheDir(), "dir/a.txt").isFile());

        call(top(), "system.file", "list", "{uri:'internal://cache/dir/'}", replies);
        // data arrives as a JSON string, so it is parsed again to reach fileList.
        JSONObject entry = JSON.parseObject(replies.last().getString("data")).getJSONArray("fileList").getJSONObject(0);
        assertEquals("internal://cache/dir/a.txt", entry.getString("uri"));
        assertEquals(3, entry.getIntValue("length"));
        assertEquals("file", entry.getString("type"));
        call(top(), "system.file", "get", "{uri:'internal://files/a.txt'}", replies);
        assertEquals("internal://files/a.txt", JSON.parseObject(replies.last().getString("data")).getString("uri"));

        File moved = new File(locator.getFilesDir(), "moved/a.txt");
        // Unlike copy's destination, the move target folder is created before the call.
        moved.getParentFile().mkdirs();
        call(top(), "system.file", "move", "{srcUri:'internal://cache/dir/a.txt',dstUri:'internal://files/moved/'}", replies);
        assertEquals("success", replies.last().getString("result"));
        // move leaves no copy at the source.
        assertFalse(new File(locator.getCacheDir(), "dir/a.txt").exists());
        assertTrue(moved.isFile());

        // the file goes, and so does the folder it leaves empty
        call(top(), "system.file", "delete", "{uri:'internal://files/moved/a.txt'}", replies);
        assertEquals("success", replies.last().getString("result"));
        assertFalse(moved.getParentFile().exists());
        // The emptied folder is removed, but the files root itself stays.
        assertTrue(locator.getFilesDir().isDirectory());
    }

    @Test
    public void fileMovesToANewFileName() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppFileLocator locator = PageManager.getInstance().getPageResources(top());
        FileUtils.saveStream(new ByteArrayInputStream("abc".getBytes()), locator.resolveFile("internal://files/a.txt"));
        Replies replies = new Replies();
        // A dstUri without a trailing slash names the new file, so a.txt becomes b.txt with the
        // same content.
        call(top(), "system.file", "move", "{srcUri:'internal://files/a.txt',dstUri:'internal://files/b.txt'}", replies);
        assertEquals("success", replies.last().getString("result"));
        assertFalse(new File(locator.getFilesDir(), "a.txt").exists());
        assertEquals("abc", FileUtils.readFile(new File(locator.getFilesDir(), "b.txt").getPath(), null));
    }

    @Test
    public void fileAnswers300ForAMissingFileOrAnUnresolvableUri() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Replies replies = new Replies();
        call(top(), "system.file", "delete", "{uri:'internal://files/none.txt'}", replies);
        // The first failure deletes a file that does not exist. The second gives a uri containing
        // a space, which does not resolve.
        call(top(), "system.file", "get", "{uri:'internal://files/my a.txt'}", replies);
        // Exactly one reply per call, so neither failure also sends a success.
        assertEquals(2, replies.list.size());
        assertEquals(300, replies.list.get(0).getJSONObject("data").getIntValue("errorCode"));
        assertEquals(300, replies.list.get(1).getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void fileRefusesPathsOutsideTheAppsStorageAndMissingParams() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Replies replies = new Replies();
        call(top(), "system.file", "move", "{srcUri:'internal://resource/manifest.json',dstUri:'internal://files/'}", replies);
        assertEquals(300, replies.last().getJSONObject("data").getIntValue("errorCode"));
        // A plain filesystem path such as /sdcard/x/ is refused as a destination.
        call(top(), "system.file", "copy", "{srcUri:'internal://resource/manifest.json',dstUri:'/sdcard/x/'}", replies);
        assertEquals(300, replies.last().getJSONObject("data").getIntValue("errorCode"));
        // Listing a folder that does not exist also answers 300.
        call(top(), "system.file", "list", "{uri:'internal://files/none/'}", replies);
        assertEquals(300, replies.last().getJSONObject("data").getIntValue("errorCode"));
        call(top(), "system.file", "delete", "{}", replies);
        // With no uri at all, the answer is 202 and its message names srcUri, even for delete.
        assertEquals(JSON.parseObject("{result:'error',data:{errorCode:202,errorMsg:'srcUri not define'}}"), replies.last());
        // Four calls give four replies, none of them extra.
        assertEquals(4, replies.list.size());
    }
}
