package com.torromex.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class fileReadWrite {

	/**
	 * 读取文件的全部内容
	 * 
	 * @param fileName
	 *            String 文件名
	 * @return byte[]
	 */
	public static byte[] readBytesFromFile(String fileName) throws IOException {
		// Reads the whole file into memory; a missing file throws NoSuchFileException, which is an
		// IOException.
		return Files.readAllBytes(Paths.get(fileName));
	}

	/**
	 * 把数据写入文件，已有文件被覆盖
	 * 
	 * @param data
	 *            byte[] 数据
	 * @param fileName
	 *            String 文件名
	 */
	public static void saveBytesToFile(byte[] data, String fileName) throws IOException {
		// Creates the file if it is absent and truncates it otherwise.
		Files.write(Paths.get(fileName), data);
	}
}
