package com.selbero.azimov;

import android.content.Context;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.XomoAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * Downloads with progress: an event database download cut off halfway resumes from where it stopped (the saved
 * ETag still matches the server's, so only the rest is asked for with a Range request).
 */
public class DownloadTest extends AppTestCase {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private Boolean download(List<Long> progress) throws Exception {
        final Boolean[] finished = new Boolean[1];
        XomoAPI.dbContentAsync(mContext, Model.getPid(), Model.getCID(mContext), true,
                (current, total) -> progress.add(current), success -> finished[0] = success);
        return waitFor(() -> finished[0]);
    }

    @Test
    public void cutOffDatabaseDownloadResumesWhereItStopped() throws Exception {
        launch(null);
        File temp = Database.getTempDbPath(mContext);
        assertTrue(download(new ArrayList<>()));
        byte[] whole = Files.readAllBytes(temp.toPath());

        RandomAccessFile cut = new RandomAccessFile(temp, "rw");
        cut.setLength(whole.length / 2);
        cut.close();
        List<Long> progress = new ArrayList<>();
        assertTrue(download(progress));
        assertArrayEquals(whole, Files.readAllBytes(temp.toPath()));
        assertTrue(progress.toString(), progress.get(0) >= whole.length / 2);
    }
}
