package com.teltetec.optimize.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU use of a process and total RAM, read from /proc.
 */
public class CpuMemoryUtil {

	/**
	 * The process's CPU use in hundredths of a percent: its utime + stime over the total of the
	 * "cpu" line of /proc/stat, 0 when either can't be read.
	 */
	public int getProcessCpu(int pid) {
		try {
			String stat = readline("/proc/" + pid + "/stat");
			// The fields after the command name, which sits in parentheses and may hold spaces;
			// utime and stime are the 12th and 13th of them.
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			long processtime = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);

			String[] cpu = readline("/proc/stat").split("\\s+");
			long totaltime = 0;
			for (int i = 1; i < cpu.length; i++) {
				totaltime += Long.parseLong(cpu[i]);
			}
			return totaltime > 0 ? (int) (processtime * 10000 / totaltime) : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Total RAM in KB, the MemTotal line of /proc/meminfo; 0 when it can't be read.
	 */
	public static long getmemorytotal() {
		return readkb("/proc/meminfo", "MemTotal:");
	}

	/**
	 * The KB figure of the line that starts with key in a /proc file, 0 when it can't be read.
	 */
	static long readkb(String path, String key) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(key)) {
						return Long.parseLong(line.split("\\s+")[1]);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// The file is gone or not readable, as for a process that has ended.
		}
		return 0;
	}

	private static String readline(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			return reader.readLine();
		} finally {
			reader.close();
		}
	}
}
