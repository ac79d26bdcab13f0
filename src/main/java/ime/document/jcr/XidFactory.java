/*
 * Produces the Xid values that Transaction uses to open an XA branch. Each value packs the thread
 * id, the current time and a shared counter into fixed-size byte arrays.
 */
package ime.document.jcr;

import java.nio.ByteBuffer;

import javax.transaction.xa.Xid;

public class XidFactory {
    /**
     * 计数器
     */
    private static int count = 0;

    /**
     * 私有构造方法
     * 隐藏构造方法，使工具类以静态方法方式提供服务
     */
    private XidFactory() {
    }

    /**
     * 生成一个新的事务关联ID号
     * 全局事务ID与分支标识由 ThreadId + SystemCurrentTime + Count 填入64字节数组构成
     * @return javax.transaction.xa.Xid
     */
    public static synchronized Xid createXid() {
        // Each ID is a 64-byte array. The global ID holds the thread id, the time in milliseconds
        // and the counter as three longs in its first 24 bytes. The branch qualifier holds the
        // same first two values and the counter as an int, 20 bytes in all. Because count advances
        // once for each array under the class lock, no two calls get the same pair.
        final byte[] globalTransactionId = new byte[Xid.MAXGTRIDSIZE];
        ByteBuffer bb = ByteBuffer.wrap( globalTransactionId );
        bb.putLong( Thread.currentThread().getId() );
        bb.putLong( System.currentTimeMillis() );
        bb.putLong( count++ );

        final byte[] branchQualifier = new byte[Xid.MAXBQUALSIZE];
        bb = ByteBuffer.wrap( branchQualifier );
        bb.putLong( Thread.currentThread().getId() );
        bb.putLong( System.currentTimeMillis() );
        bb.putInt( count++ );

        // The arrays returned are the same ones filled above, held by the anonymous Xid.
        return new Xid() {
            public  int getFormatId() {
                return 5196621;
            }

            public  byte[] getGlobalTransactionId() {
                return globalTransactionId;
            }

            public  byte[] getBranchQualifier() {
                return branchQualifier;
            }
        };
    }
}
