/**
 * A Runnable whose constructor ignores its argument and whose run does nothing.
 */
final class EmptyTask
implements Runnable
{
	EmptyTask(TwoZeroFourEightSaga saga)
	{
	}

	public void run()
	{
		
	}
}
