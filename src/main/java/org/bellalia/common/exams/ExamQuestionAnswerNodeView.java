/*
 * One answer row whose radio button makes its answer the question's selected one, and whose
 * context menu offers a delete item only while the exam is editable. Both actions change the
 * parent question through questionNodeData.parent and then redraw through answersAdapter. The
 * answers list's getView assigns both questionNodeData and answersAdapter before the row is shown.
 */
package org.bellalia.common.exams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.bellalia.common.R;

public class ExamQuestionAnswerNodeView extends ExamQuestionNodeView
{	
	public ExamQuestionAnswerNodeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ExamQuestionAnswerNodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExamQuestionAnswerNodeView(Context context)
	{
		super(context);
	}	
	
	@Override
	void init(Context context)
	{
		super.init( context );

		radioButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				questionNodeData.parent.setTheSelectedAnswer( questionNodeData );
				
				answersAdapter.notifyDataSetChanged();
			}
		});		
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, menuInfo);

        // context is cast to ExamsBaseActivity, so the row must be created with that activity.
        // When the exam is not editable, the menu keeps only what the base class added.
        if (!((ExamsBaseActivity) context).isEditable())
            return;

        MenuItem deleteMenuItem = menu.add(0, 2, 1, R.string.delete);
        deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                questionNodeData.parent.removeAnswer(questionNodeData);
                answersAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }
}
