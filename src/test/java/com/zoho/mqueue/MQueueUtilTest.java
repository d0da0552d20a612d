/*
 * Checks that isSameCluster compares hosts as sets, ignoring order and spaces, and that
 * getWaitingTimeMS follows its pace rule inside the 1 s to 60 s bounds.
 */
package com.zoho.mqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MQueueUtilTest {

	@Test
	public void sameClusterIsTheSameSetOfHosts() {
		assertTrue(MQueueUtil.isSameCluster("a:9092,b:9092", " b:9092, a:9092"));
		assertFalse(MQueueUtil.isSameCluster("a:9092,b:9092", "a:9092,b:9093"));
		assertFalse(MQueueUtil.isSameCluster("a:9092,b:9092", "a:9092"));
	}

	@Test
	public void mirrorLagWaitFollowsThePaceWithinBounds() {
		assertEquals(1000L, MQueueUtil.getWaitingTimeMS(0L, 500L, 0L));
		// 100 left of 200 took 2 s, so the other 100 need 2 s more
		assertEquals(2000L, MQueueUtil.getWaitingTimeMS(200L, 100L, 2000L));
		assertEquals(4000L, MQueueUtil.getWaitingTimeMS(100L, 100L, 2000L));
		// The lag grew, so the wait doubles to 80000 ms and is capped at 60000.
		assertEquals(60000L, MQueueUtil.getWaitingTimeMS(100L, 150L, 40000L));
		// 999 of 1000 cleared in 1 s gives 1000*1/999 = 1 ms, which is raised to the 1 s floor.
		assertEquals(1000L, MQueueUtil.getWaitingTimeMS(1000L, 1L, 1000L));
	}
}
