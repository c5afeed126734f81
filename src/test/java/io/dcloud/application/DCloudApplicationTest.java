package io.dcloud.application;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DCloudApplicationTest {
	@Test
	public void startsAndInstallsCrashHandlerThatHandsOn() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof DCloudApplication);
		assertSame(RuntimeEnvironment.getApplication(), DCloudApplication.self());
		assertNotNull(DCloudApplication.getInstance());

		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
		DCloudApplication.self().onCreate();
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertEquals("io.dcloud.common.adapter.util.UEH", installed.getClass().getName());

		RuntimeException crash = new RuntimeException("boom");
		installed.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handedOn.get());
	}
}
