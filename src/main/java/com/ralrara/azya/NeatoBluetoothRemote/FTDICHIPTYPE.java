/*
 * Lists USB serial chip variants, plus CDC and NONE.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

enum FTDICHIPTYPE
{
	FT232RL,
	FT2232C,
	FT232H,
	FT2232D,
	FT2232HL,
	FT4232HL,
	FT230X,
	CDC,
	NONE
};
