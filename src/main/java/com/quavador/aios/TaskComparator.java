/*
 * Orders ScheduledTask objects by time, earlier first, then by sequence, lower first, returning 0
 * only when both match; compare casts its arguments, so other types throw ClassCastException.
 */
package com.quavador.aios;

import java.util.Comparator;

class TaskComparator implements Comparator {

	final BusClient owner;

	TaskComparator(BusClient client) {
		super();
		owner = client;
	}

	public int compareTasks(ScheduledTask task1, ScheduledTask task2) {
		if (task1.time > task2.time)
			return 1;
		else if (task1.time < task2.time)
			return -1;
		else
			return (task1.sequence > task2.sequence) ? 1 : ((task1.sequence == task2.sequence) ? 0 : -1);
	}

	@Override
	public int compare(Object task1, Object task2) {
		return compareTasks((ScheduledTask) task1, (ScheduledTask) task2);
	}
}
