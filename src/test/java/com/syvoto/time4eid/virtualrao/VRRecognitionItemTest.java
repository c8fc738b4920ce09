/*
 * Checks the item rules of a downloaded recognition. It signs up with a template, downloads the
 * recognition and checks the missing items and the video item's dependency on the name item. It
 * then sets the name and the video and checks the counts, the media size and the overall status.
 * Last, it re-sets items with their unchanged values and a Rejected status.
 */
package com.syvoto.time4eid.virtualrao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvoto.VirtualRAO.ModuleBase;
import com.syvoto.time4eid.virtualrao.enums.VRRecStatus;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class VRRecognitionItemTest extends ModuleBase {

    @Test
    public void itemRulesForMissingItemsVideoResetAndUnchangedData() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        download(ticket);
        VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
        List<VRRecognitionItem> items = recognition.getRecognitionItems();
        // The name, front and video items are taken by position (0, 2 and 3), so the assertions
        // rely on the item order the template yields.
        VRRecognitionItem name = items.get(0), front = items.get(2), video = items.get(3);
        assertEquals(4, recognition.getMissingItemsForSubmit().size());
        assertEquals("name", video.getMissimgItemsForVideoItem().get(0).getItemId());
        assertNull(name.getMissimgItemsForVideoItem());

        // The 1234-byte file is written into dataDir before the video item names it, which is what
        // getMMDataSize is expected to report.
        Files.write(new File(dataDir, "video.mp4").toPath(), new byte[1234]);
        name.setValue("Anna");
        video.setValue("video.mp4");
        assertEquals(2, recognition.getMissingItemsForSubmit().size());
        assertEquals(0, video.getMissimgItemsForVideoItem().size());
        assertEquals(2, recognition.getRecognitionItemsCountForStatus(VRRecStatus.Completed));
        assertEquals(4, recognition.getRecognitionItemsCountForStatus(VRRecStatus.AllItems));
        assertEquals(1234, recognition.getMMDataSize());
        assertEquals(VRRecStatus.InProgress, recognition.getStatus());
        // Keeping the same name gives no item to reset, while a different name points back at the
        // video item.
        assertNull(name.valueRequiresResetForVideo("Anna"));
        assertEquals("video", name.valueRequiresResetForVideo("Bruno").getItemId());

        // The same value with Rejected leaves the completed name item Completed, whereas the same
        // two steps on the front item end Rejected.
        name.setValue("Anna", VRRecStatus.Rejected);
        assertEquals(VRRecStatus.Completed, name.getStatus());
        front.setValue("front.jpg");
        front.setValue("front.jpg", VRRecStatus.Rejected);
        assertEquals(VRRecStatus.Rejected, front.getStatus());
    }
}
