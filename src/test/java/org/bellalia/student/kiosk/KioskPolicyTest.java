package org.bellalia.student.kiosk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.bellalia.common.commands.CommandKioskStop;
import org.bellalia.common.commands.CommandSendKioskPolicy;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;

import acr.browser.lightning.app.BrowserApp;

@RunWith(RobolectricTestRunner.class)
public class KioskPolicyTest {

	@Test
	public void theTeachersKioskPolicyReachesTheBrowserAndStoppingClearsIt() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		Policy policy = new Policy();
		policy.setPolicyId("lesson");
		policy.setPolicyName("lesson");
		policy.getPolicySubCatagoryWeb().setBlockingType(PolicySubCatagoryWeb.BLOCK_TYPE_WHITE);
		policy.getPolicySubCatagoryWeb().setUrlList(Arrays.asList("127.0.0.1:8080/lesson"));
		CommandSendKioskPolicy command = new CommandSendKioskPolicy();
		command.setPolicyStr(JsonTools.get().ObjToString(policy));

		student.teacher.send(student.id(), command);
		student.waitFor(() -> PolicySubCatagoryWeb.BLOCK_TYPE_WHITE.equals(BrowserApp.getBlockingType()), "the web policy in the browser");
		assertEquals(Arrays.asList("127.0.0.1:8080/lesson"), BrowserApp.getUrlList());

		student.teacher.send(student.id(), new CommandKioskStop());
		student.waitFor(() -> PolicySubCatagoryWeb.BLOCK_TYPE_NONE.equals(BrowserApp.getBlockingType()), "the browser's policy cleared");
	}
}
