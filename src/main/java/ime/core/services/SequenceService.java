/*
 * Issues per-domain sequence numbers. Each SequenceType, found by name, has one Sequence row per
 * domain and typecode, which stores the next number and the time of the last issue.
 * generateForDomain creates missing types and rows on demand. For recyclable types it reuses the
 * lowest recycled number of the current period, it resets the counter when the type's year, month
 * or day period has rolled over, and otherwise it returns the stored next value and advances it.
 * recycleForDomain gives numbers back, either by stepping the counter down or by recording the
 * number for reuse. SequenceManager's type cache is updated on every type write.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.SequenceManager;
import ime.core.entity.Domain;
import ime.core.entity.RecycledSequenceNo;
import ime.core.entity.Sequence;
import ime.core.entity.SequenceType;
import ime.security.LoginSession;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class SequenceService {
	private static Logger logger = Logger.getLogger(SequenceService.class);
	/**
	 * Shared instance, created on the first call to getInstance; the public constructor still
	 * allows separate instances.
	 */
	private static SequenceService instance = null;
	
	public SequenceService() {
	}
	
	public static SequenceService getInstance() {
		if(instance == null) {
			instance = new SequenceService();
		}
		
		return instance;
	}
	
	/**
	 * 生成当前域的下一个序号。
	 * @param sequenceName 序列类型名称
	 * @param typecode 序列类型子码
	 * @return 下一个序号
	 * @throws Exception
	 */
	public synchronized long generate(String sequenceName, String typecode) throws Exception {
		// Uses the domain of the current login session.
		return generateForDomain(sequenceName, typecode, LoginSession.currentDomainId());
	}
	
	/**
	 * 生成指定域的下一个序号。
	 * @param sequenceName 序列类型名称。
	 * @param typecode 序列类型子码。
	 * @param domainId 域id。
	 * @return 下一个序号
	 * @throws Exception
	 */
	public synchronized long generateForDomain(String sequenceName, String typecode, long domainId) throws Exception {
		SessionContext ctx = null;
		long nseq = 1L;
		
		// A null typecode is stored and matched as an empty string, so null and "" address the
		// same Sequence row.
		if(typecode == null) {
			typecode = "";
		}
		
		// A cached type is reloaded by id so that current settings on a managed entity are used.
		// On a cache miss the database is searched by name, and a hit is put into the cache.
		SequenceType type = SequenceManager.getInstance().getSequenceType(sequenceName);  
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			Domain domain = em.getReference(Domain.class, domainId);
			
			if(type != null) {
				type = em.find(SequenceType.class, type.getId());
			}
			else if(type == null) { 
				Query q = em.createQuery("from SequenceType s where s.name = :seqType");
				q.setParameter("seqType", sequenceName);
				@SuppressWarnings("unchecked")
				List<SequenceType> types = q.getResultList();
				if(types.size() > 0) {
					type = types.get(0);
					SequenceManager.getInstance().setSequenceType(type);
				}
			}
			// When no type exists anywhere, a default one is created and cached: recyclable, with
			// reset period nerver, and not zero-based. Its first Sequence row stores next value 2,
			// so this call returns 1.
			if(type == null) {
				EntityTransaction tran = em.getTransaction();
				try {
					if(ctx.isCreater()) tran.begin();
					type = new SequenceType();
					type.setName(sequenceName);
					type.setRecyclable(true);
					type.setResetPeriod(SequenceType.ResetPeriod.nerver);
					type.setZeroStart(false);
					em.persist(type);
					
					SequenceManager.getInstance().setSequenceType(type);
					
					Sequence seq = new Sequence();
					seq.setType(type);
					seq.setTypecode(typecode);
					seq.setLastTime(new Timestamp(System.currentTimeMillis()));
					seq.setDomain(domain);
					// A zero-based type stores 1 and returns 0 now; any other type stores 2 and
					// returns 1.
					if(type.isZeroStart())
						seq.setNextSeq(1);
					else
						seq.setNextSeq(2);
					nseq = seq.getNextSeq() - 1;
					em.persist(seq);
					if(ctx.isCreater()) tran.commit();
					return nseq;
				}
				catch(Exception ex) {
					if(ctx.isCreater()) tran.rollback();
					throw ex;
				}
			}
			Query q = em.createQuery("from Sequence s where s.typecode = :typecode and s.type.id = :typeId and s.domain.id = :domainId");
			q.setParameter("typeId", type.getId());
			q.setParameter("typecode", typecode);
			q.setParameter("domainId", domainId);
			@SuppressWarnings("unchecked")
			List<Sequence> seqs = q.getResultList();
			EntityTransaction tran = em.getTransaction();
			// This is the first use of this typecode in this domain, so the row is created with
			// the same starting rule as above.
			if(seqs.size() == 0) {
				//首次执行生成，则需要创建Sequence对象。
				try {
					if(ctx.isCreater()) tran.begin();
					Sequence seq = new Sequence();
					seq.setType(type);
					seq.setTypecode(typecode);
					seq.setLastTime(new Timestamp(System.currentTimeMillis()));
					seq.setDomain(domain);
					if(type.isZeroStart())
						seq.setNextSeq(1);
					else
						seq.setNextSeq(2);
					nseq = seq.getNextSeq() - 1;
					em.persist(seq);
					if(ctx.isCreater()) tran.commit();
					return nseq;
				}
				catch(Exception ex) {
					if(ctx.isCreater()) tran.rollback();
					throw ex;
				}
			}
			Sequence seq = seqs.get(0);
			//数列类型可以回收，则先考虑回收。
			if(type.isRecyclable()) {
				long timecode = getTimecode(type);
				q = em.createQuery("from RecycledSequenceNo n where n.timecode = :timecode and n.sequence.id = :seqId and n.domain.id = :domainId order by n.seqNo asc");
				q.setParameter("timecode", timecode);
				q.setParameter("seqId", seq.getId());
				q.setParameter("domainId", domainId);
				q.setFirstResult(0);
				q.setMaxResults(1);
				@SuppressWarnings("unchecked")
				List<RecycledSequenceNo> nos = q.getResultList();
				if(nos.size() > 0) {
					RecycledSequenceNo seqNo = nos.get(0); 
					//如果回收且当前时间戳有回收，则重用回收的序号 
					try {
						if(ctx.isCreater()) tran.begin();
						em.remove(seqNo);
						if(ctx.isCreater()) tran.commit();
					}
					catch(Exception ex) {
						if(ctx.isCreater()) tran.rollback();
						throw ex;
					}
					return seqNo.getSeqNo();
				}
			}
			// The reset check compares the calendar fields of now and lastTime. For example, with
			// a month period, a last issue in January and a call in February sets reset. A period
			// with no matching case never resets.
			Calendar now = Calendar.getInstance();
			Calendar last = Calendar.getInstance();
			last.setTime(seq.getLastTime());
			
			boolean reset = false;
			switch(type.getResetPeriod()) {
			case SequenceType.ResetPeriod.year:
				if(now.get(Calendar.YEAR) != last.get(Calendar.YEAR))
					reset = true;
				break;
			case SequenceType.ResetPeriod.month:
				if(now.get(Calendar.YEAR) != last.get(Calendar.YEAR) ||
					now.get(Calendar.MONTH) != last.get(Calendar.MONTH))
					reset = true;
				break;
			case SequenceType.ResetPeriod.day:
				if(now.get(Calendar.YEAR) != last.get(Calendar.YEAR) ||
					now.get(Calendar.MONTH) != last.get(Calendar.MONTH) ||
					now.get(Calendar.DATE) != last.get(Calendar.DATE))
					reset = true;
				break;
			}
			
			//需要重设时恢复起始序号。
			if(reset == true) {
				if(type.isZeroStart())
					seq.setNextSeq(0);
				else
					seq.setNextSeq(1);
			}
			
			// The stored next value is issued and the stored value is advanced by one; for
			// example, a stored 7 returns 7 and saves 8.
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			long nextSeq = seq.getNextSeq();
			seq.setNextSeq(nextSeq + 1);
			seq.setLastTime(ts);

			// The same new values are set on the instance found by id, and that instance is the
			// one merged.
			Sequence mseq = em.find(Sequence.class, Long.valueOf(seq.getId()));
			mseq.setNextSeq(nextSeq + 1);
			mseq.setLastTime(ts);
			
			try {
				if(ctx.isCreater()) tran.begin();
				em.merge(mseq);
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
			
			nseq = nextSeq;
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
		return nseq;
	}
	
	public SequenceType createSequenceType(SequenceType type) throws Exception {
		// Blank or whitespace-only names are rejected before any session is opened.
		if(type.getName() == null || type.getName().trim().length() == 0) {
			throw new BusinessException("Sequence.InvalidateType", "序列类型名称不能为空");
		}
		
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			SequenceType mtype = null;

			Query q = em.createQuery("from SequenceType s where s.name = :name");
			q.setParameter("name", type.getName());
			@SuppressWarnings("unchecked")
			List<SequenceType> stypes = q.getResultList();
			// Behaves as an upsert by name: an existing type takes the argument's note, recyclable
			// flag, reset period and zero-start flag; otherwise the argument itself is persisted.
			// The cache gets whichever entity was written.
			if(stypes.size() > 0) {
				mtype = stypes.get(0);
				mtype.setNote(type.getNote());
				mtype.setRecyclable(type.isRecyclable());
				mtype.setResetPeriod(type.getResetPeriod());
				mtype.setZeroStart(type.isZeroStart());
			}
			
			EntityTransaction tran = em.getTransaction();
			try {
				if(ctx.isCreater()) tran.begin();
				if(mtype != null) {
					em.merge(mtype);
					SequenceManager.getInstance().setSequenceType(mtype);
				}
				else {
					em.persist(type);
					SequenceManager.getInstance().setSequenceType(type);
				}
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
			return type;
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	public SequenceType modifySequenceType(SequenceType type) throws Exception {
		if(type.getName() == null || type.getName().trim().length() == 0) {
			throw new BusinessException("Sequence.InvalidateType", "序列类型名称不能为空");
		}

		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			
			Query q = em.createQuery("from SequenceType s where s.name = :name");
			q.setParameter("name", type.getName());
			@SuppressWarnings("unchecked")
			List<SequenceType> stypes = q.getResultList();
			// A different type that already holds this name blocks the rename.
			if(stypes.size() > 0 && stypes.get(0).getId() != type.getId())
				throw new BusinessException("Sequence.NameNotUnique", "序列名称必须唯一");
			
			// Every editable field, name included, is copied onto the loaded entity, and the cache
			// is refreshed before commit.
			SequenceType mtype = em.getReference(SequenceType.class, type.getId());
			
			EntityTransaction tran = em.getTransaction();
			try {
				if(ctx.isCreater()) tran.begin();
				mtype.setName(type.getName());
				mtype.setNote(type.getNote());
				mtype.setRecyclable(type.isRecyclable());
				mtype.setResetPeriod(type.getResetPeriod());
				mtype.setZeroStart(type.isZeroStart());
				em.merge(mtype);
				SequenceManager.getInstance().setSequenceType(mtype);
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
			return type;
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	public void removeSequenceType(long typeId) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			
			SequenceType mtype = em.getReference(SequenceType.class, Long.valueOf(typeId));
			EntityTransaction tran = em.getTransaction();
			try {
				// Dependent rows are deleted first, recycled numbers by typeId and then Sequence
				// rows, then the type itself; the cache entry is dropped in the same transaction.
				if(ctx.isCreater()) tran.begin();
				Query drn = em.createQuery("delete RecycledSequenceNo n where n.typeId = :typeId");
				drn.setParameter("typeId", typeId);
				drn.executeUpdate();
				
				Query drs = em.createQuery("delete Sequence s where s.type.id = :typeId");
				drs.setParameter("typeId", typeId);
				drs.executeUpdate();
				
				em.remove(mtype);
				SequenceManager.getInstance().removeSequenceType(typeId);
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	/**
	 * Packs the current date into a code for the type's reset period so recycled numbers can be
	 * tied to the period they were freed in. Types without a year, month or day period get 0.
	 */
	private long getTimecode(SequenceType type) {
		long timecode = 0;
		Calendar now = Calendar.getInstance();
		
		switch(type.getResetPeriod()) {
		case SequenceType.ResetPeriod.year:
			timecode = now.get(Calendar.YEAR) << 4;
			break;
		case SequenceType.ResetPeriod.month:
			timecode = now.get(Calendar.YEAR) << 4 + now.get(Calendar.MONTH) << 2;
			break;
		case SequenceType.ResetPeriod.day:
			// For day periods the month fits in 4 bits and the date in 5, so each calendar day
			// gives a distinct code.
			timecode = (now.get(Calendar.YEAR) << 4 | now.get(Calendar.MONTH)) << 5 | now.get(Calendar.DATE);
			break;
		}
		return timecode;
	}

	public void recycle(String sequenceName, String typecode, long seqNo) throws Exception {
		// Uses the domain of the current login session.
		recycleForDomain(sequenceName, typecode, seqNo, LoginSession.currentDomainId());
	}
	
	public synchronized void recycleForDomain(String sequenceName, String typecode, long seqNo, long domainId) throws Exception {
		if(typecode == null) {
			typecode = "";
		}
		// Names missing from the cache are ignored, unlike generate, which falls back to a
		// database lookup.
		SequenceType type = SequenceManager.getInstance().getSequenceType(sequenceName);
		if(type == null) return;

		if(type.isRecyclable()) {
			long timecode = getTimecode(type);

			SessionContext ctx = null;
			try {
				ctx = EntityManagerUtil.currentContext();
				EntityManager em = ctx.getEntityManager();
				Query q = em.createQuery("from Sequence s where s.typecode = :typecode and s.type.id = :typeId and s.domain.id = :domainId");
				q.setParameter("typeId", type.getId());
				q.setParameter("typecode", typecode);
				q.setParameter("domainId", domainId);
				@SuppressWarnings("unchecked")
				List<Sequence> seqs = q.getResultList();
				// Nothing is recorded when no Sequence row exists for this typecode and domain.
				if(seqs.size() == 0) return;
				Sequence seq = seqs.get(0);
				
				RecycledSequenceNo recycledNo = new RecycledSequenceNo();
				recycledNo.setTypeId(type.getId());
				recycledNo.setSeqNo(seqNo);
				recycledNo.setTimecode(timecode);
				recycledNo.setSequence(em.getReference(Sequence.class, Long.valueOf(seq.getId())));
				recycledNo.setDomain(em.getReference(Domain.class, domainId));
				
				EntityTransaction tran = em.getTransaction();
				try {
					if(ctx.isCreater()) tran.begin();
					
					// Recycled entries from other periods for this sequence and domain are purged
					// first, since generate only reuses entries with the current timecode.
					Query d = em.createQuery("delete RecycledSequenceNo n where n.timecode != :timecode and n.sequence.id = :seqId and n.domain.id = :domainId");
					d.setParameter("timecode", timecode);
					d.setParameter("seqId", seq.getId());
					d.setParameter("domainId", domainId);
					d.executeUpdate();
					
					// If the returned number was the last one issued, the counter steps back
					// instead of storing it; for example, with next 8 and seqNo 7, next becomes 7.
					// Any other number is stored for reuse.
					if(seq.getNextSeq() == seqNo + 1) {
						Sequence mseq = em.find(Sequence.class, Long.valueOf(seq.getId()));
						seq.setNextSeq(seqNo);
						mseq.setNextSeq(seqNo);
						em.merge(mseq);
					}
					else
						em.persist(recycledNo);
					if(ctx.isCreater()) tran.commit();
				}
				catch(Exception ex) {
					if(ctx.isCreater()) tran.rollback();
					throw ex;
				}
			}
			catch(Exception ex) {
				logger.error(ex.getMessage(), ex);
				throw ex;
			}
			finally {
				EntityManagerUtil.closeSession(ctx);
			}
			return;
		}

		//不可回收的序列，要求最后一次生成的序列号是当前的序列号，否则不回收。
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			Query q = em.createQuery("from Sequence s where s.typecode = :typecode and s.type.id = :typeId and s.domain.id = :domainId");
			q.setParameter("typeId", type.getId());
			q.setParameter("typecode", typecode);
			q.setParameter("domainId", domainId);
			@SuppressWarnings("unchecked")
			List<Sequence> seqs = q.getResultList();
			if(seqs.size() == 0) return;

			Sequence seq = seqs.get(0);
			// With a stored next value of 8, only 7 is accepted; any other number is dropped
			// silently.
			if(seq.getNextSeq() != seqNo + 1) return;

			Sequence mseq = em.find(Sequence.class, Long.valueOf(seq.getId()));
			// Both the queried row and the instance found by id get the lowered value, and the
			// found instance is merged.
			seq.setNextSeq(seqNo);
			mseq.setNextSeq(seqNo);
			
			EntityTransaction tran = em.getTransaction();
			try {
				if(ctx.isCreater()) tran.begin();
				em.merge(mseq);
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
