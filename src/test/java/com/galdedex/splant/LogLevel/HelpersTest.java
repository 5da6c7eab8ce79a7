package com.galdedex.splant.LogLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.TextView;

import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.FilesManager.FileErrorType;
import com.galdedex.splant.SystemDefinedLevel.FilesManager.FilesManager;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.NumberView.NumberView;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner.CustemObject;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner.CustemSpinerAdapter;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner.NormalSpinerAdapter;
import com.galdedex.splant.SystemDefinedLevel.Notifications.Notice;
import com.galdedex.splant.SystemDefinedLevel.QRCode.IsChineseOrNot;
import com.galdedex.splant.SystemDefinedLevel.SystemControls.SetValuePopupWindow.SetValuePopupWindow;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Welcome_Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The helpers no screen calls, through their public calls: one test each where a rule can break.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commLogKeepsNewestPerLevelWithinCaps() {
        CommLog log = (CommLog) LogsFactory.createCommLog(app);
        assertSame(log, LogsFactory.createCommLog(app.getApplicationContext()));
        int debug = log.debugLogList.size();
        for (int i = 0; i <= 1000; i++) {
            log.logi("tag", "i" + i);
            log.loge("tag", "e" + i);
        }
        assertEquals(1000, log.infoLogList.size());
        assertEquals("i1000", log.infoLogList.getFirst().logMsg);
        assertEquals("i1", log.infoLogList.getLast().logMsg);
        assertEquals(500, log.errorLogList.size());
        assertEquals("e501", log.errorLogList.getLast().logMsg);
        assertEquals(debug, log.debugLogList.size());
    }

    @Test
    public void filesManagerSavesAppendsAndDeletes() {
        FilesManager files = new FilesManager(app);
        String src = new File(app.getFilesDir(), "notes.txt").getPath();
        String dir = app.getFilesDir().getPath();
        assertEquals(FileErrorType.SUCCESS, files.saveFile(dir, "notes", ".txt", "Basil", "GBK"));
        assertEquals(FileErrorType.SUCCESS, files.appendFileContext(dir, "notes", ".txt", " 2l"));
        assertEquals("Basil 2l", files.openFile(src, "GBK"));
        assertTrue(files.deleteFile(src));
        assertFalse(files.deleteFile(src));
        assertEquals("", files.openFile(src, "GBK"));
        assertEquals(FileErrorType.Err_SAVEFAIL, files.saveFile(app.getFilesDir() + "/no/such/dir.txt", "x", "GBK"));
    }

    @Test
    public void noticeShowsOneNotificationWithItsTexts() {
        Notice notice = new Notice(app);
        notice.ShowNotice(R.mipmap.ic_launcher, "Water", "Tank empty", Gaiaa_Welcome_Activity.class);
        notice.ShowNotice(R.mipmap.ic_launcher, "Water", "Tank refilled", Gaiaa_Welcome_Activity.class);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Water", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tank refilled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Gaiaa_Welcome_Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void spinnerAdaptersListTheirItems() {
        NormalSpinerAdapter normal = new NormalSpinerAdapter(app);
        normal.refreshData(Arrays.asList("a", "b"));
        normal.refreshData(Collections.singletonList("c"));
        assertEquals(1, normal.getCount());
        assertEquals("c", ((TextView) normal.getView(0, null, null)).getText().toString());
        CustemObject item = new CustemObject();
        item.data = "Basil";
        CustemSpinerAdapter custom = new CustemSpinerAdapter(app);
        custom.refreshData(Collections.singletonList(item));
        assertEquals("Basil", ((TextView) custom.getView(0, null, null)).getText().toString());
    }

    @Test
    public void setValuePopupReportsValuesWithinItsRange() {
        final List<Integer> values = new ArrayList<>();
        SetValuePopupWindow popup = new SetValuePopupWindow(app, new SetValuePopupWindow.IValueChanged() {
            @Override
            public void valueChanged(int value) {
                values.add(value);
            }

            @Override
            public void setFinish() {
                values.add(-1);
            }
        });
        popup.setRange(16, 30);
        popup.setRange(30, 16); // ignored
        popup.setProgress(40);
        popup.getContentView().findViewById(R.id.addValue).performClick();
        popup.setProgress(10);
        popup.getContentView().findViewById(R.id.reduceValue).performClick();
        popup.getContentView().findViewById(R.id.addValue).performClick();
        popup.getContentView().findViewById(R.id.imgBtn_close).performClick();
        assertEquals(Arrays.asList(30, 16, 17, -1), values);
    }

    @Test
    public void numberViewLightsTheSegmentsOfAValue() {
        NumberView digit = new NumberView(app);
        digit.layout(0, 0, 120, 200);
        digit.setValue((byte) 0x50); // bits 4 and 6: upper and lower right, a "1"
        final List<Paint.Style> styles = new ArrayList<>();
        digit.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                styles.add(paint.getStyle());
            }
        });
        Paint.Style o = Paint.Style.STROKE;
        Paint.Style x = Paint.Style.FILL;
        assertEquals(Arrays.asList(o, o, o, o, x, o, x), styles);
    }

    @Test
    public void isChineseOrNotAnswersForItsCharacters() {
        assertTrue(IsChineseOrNot.isChineseCharacter("植物 sPlant"));
        assertFalse(IsChineseOrNot.isChineseCharacter("植\uFFFD"));
        assertFalse(IsChineseOrNot.isChineseCharacter("\uFFFF"));
        assertTrue(IsChineseOrNot.isChineseCharacter("\uFFFE"));
        assertTrue(IsChineseOrNot.isSpecialCharacter("abcï¿½"));
        assertFalse(IsChineseOrNot.isSpecialCharacter("植物"));
    }
}
