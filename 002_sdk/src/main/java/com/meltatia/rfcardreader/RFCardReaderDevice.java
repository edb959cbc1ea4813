/*
 * Declares the contactless reader's calls: opening, waiting for a card to arrive or leave,
 * attaching to it, and then exchanging APDUs or reading and writing Mifare blocks and value
 * blocks. Present and absent waits each come in two forms. listenFor… hands the result to an
 * OperationListener, while waitFor… returns it. cancelRequest ends a wait.
 */
package com.meltatia.rfcardreader;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.card.MoneyValue;

/**
 * The terminal's contactless card reader. Timeouts are in milliseconds; a wait reports its
 * result as an RFCardReaderOperationResult.
 */
public interface RFCardReaderDevice {
	void open() throws DeviceException;

	void open(int logicalID, int mode) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	int getMode() throws DeviceException;

	void setSpeed(int mode) throws DeviceException;

	int getSpeed() throws DeviceException;

	/**
	 * A present result carries the Card that was found, and getID gives its ID.
	 */
	void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException;

	RFCardReaderOperationResult waitForCardPresent(int timeout) throws DeviceException;

	void listenForCardAbsent(OperationListener listener, int timeout) throws DeviceException;

	RFCardReaderOperationResult waitForCardAbsent(int timeout) throws DeviceException;

	byte[] attach() throws DeviceException;

	void detach() throws DeviceException;

	byte[] transmit(byte[] pAPDUCommand) throws DeviceException;

	byte[] transmit_level3(byte[] pAPDUCommand, int iLogLevel) throws DeviceException;

	byte[] transmitForM0(byte[] pAPDUCommand) throws DeviceException;

	/**
	 * On Mifare Classic cards a sector must be authenticated with its key before its blocks can be
	 * read or written.
	 */
	boolean verify(int nKey, int nSector, byte[] pPassword) throws DeviceException;

	byte[] readBlock(int nSector, int nBlock) throws DeviceException;

	byte[] readBlockOfUltralightCard(int nSector, int nBlock) throws DeviceException;

	byte[] readUCBlock(int nSector, int nBlock) throws DeviceException;

	void writeBlock(int nSector, int nBlock, byte[] pDataBuffer) throws DeviceException;

	/**
	 * These work on a value block, which writeValue sets and readValue returns as a MoneyValue.
	 */
	boolean increaseValue(int nSector, int nBlock, int nNumber) throws DeviceException;

	boolean decreaseValue(int nSector, int nBlock, int nNumber) throws DeviceException;

	void writeValue(int nSector, int nBlock, MoneyValue moneyValue) throws DeviceException;

	MoneyValue readValue(int nSector, int nBlock) throws DeviceException;

	int getCardStatus() throws DeviceException;
}
