/** Effects of the level on the balls: fixedSpeed gives every new ball the fixed speed. */
class Effects {
	static boolean fixedSpeed;
}
